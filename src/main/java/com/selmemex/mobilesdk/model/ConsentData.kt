package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable
import sdk.SdkInfo

/**
 * A consent choice: what the user consented to and allowed by legitimate interest. [purposesAllowed] and
 * [vendorsAllowed] are the purposes and vendors that may process data under it.
 */
class ConsentData(
    val purposeConsents: Set<Int> = emptySet(),
    val specialFeatureOptIns: Set<Int> = emptySet(),
    val vendorConsents: Set<Int> = emptySet(),
    val purposeLegitimateInterests: Set<Int> = emptySet(),
    val vendorLegitimateInterests: Set<Int> = emptySet(),
    val sdkInfo: SdkInfo? = null,
) {
    val purposesAllowed: MutableSet<Int> = mutableSetOf()
    var vendorsAllowed: Set<Int>? = null
}

/** Where a consent comes from: the host app's API call or the consent screens. */
enum class EventOrigin { API, MANAGER }

/** A vendor the host asks about. */
data class VendorData(val id: Int)

/** Whether a vendor has consent and legitimate interest under the stored choice. */
data class VendorConsent(val id: Int, val consent: Boolean, val legitimateInterest: Boolean)

enum class DisclosureType { COOKIE, WEB, APP }

/** A vendor's device storage disclosure. */
data class Disclosure(
    val identifier: String? = null,
    val type: DisclosureType? = null,
    val maxAgeSeconds: Long? = null,
    val cookieRefresh: Boolean? = null,
    val domain: String? = null,
    val purposes: List<Int> = emptyList(),
)

@Serializable
data class Geolocation(val country: String? = null, val region: String? = null)

/** The consent rates event: the stored strings and the versions they were made with. */
@Serializable
data class ConsentRatesEvent(
    val appId: String?,
    val tcString: String,
    val lrTcString: String,
    val vendorListVersion: Int?,
    val configurationVersion: Int?,
    val consentRates: String?,
    val dailyActiveUser: Boolean,
    val platform: String = "Android",
)
