package com.sollalia.gigya.models

import com.gigya.android.sdk.account.models.GigyaAccount

/**
 * The app's account type for the Gigya SDK.
 */
class GigyaExtendAccount : GigyaAccount()
