package com.selmemex.mobilesdk.util

/** The CMP version is kept in [Constants]. */
typealias SdkInfo = Constants
