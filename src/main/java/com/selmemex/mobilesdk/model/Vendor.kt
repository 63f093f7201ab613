package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable

/** A vendor of the global vendor list. */
@Serializable
data class Vendor(val id: Int = 0, val name: String? = null)
