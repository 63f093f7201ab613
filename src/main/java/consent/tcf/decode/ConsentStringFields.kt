/*
 * Declares the core-segment values as id sets, CMP and policy details and the raw bytes.
 * DecodedFields in core takes an instance and delegates every member to it.
 */
package consent.tcf.decode

import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import java.time.Instant

/** The fields of a TC string's core segment. */
interface ConsentStringFields {
    val vendorConsents: Set<Int>
    val vendorLegitimateInterests: Set<Int>
    val purposesConsents: Set<Int>
    val purposesLegitimateInterests: Set<Int>
    val specialFeatureOptIns: Set<Int>
    val publisherRestrictions: Set<PublisherRestrictionEntry>
    fun toByteArray(): ByteArray
    val created: Instant
    /**
     * updated becomes DecodedFields.dates, the timestamp that SyncDataService sends when syncing.
     */
    val updated: Instant
    val cmpId: Int
    val cmpVersion: Int
    val consentScreen: Int
    val consentLanguage: String
    val vendorListVersion: Int
    val policyVersion: Int
    val isServiceSpecific: Boolean
    val isEnableAdvertiserConsentMode: Boolean
    val isPurposeOneTreated: Boolean
    val publisherCountryCode: String
}
