/*
 * saveConsent reads the vendor list and configuration and takes each id set from the choice, or
 * from accept-all defaults when the choice is null. It encodes them once, then stores either the
 * LR string alone or the TC string with its IAB values, CMP info, time and consent rate, and
 * always ends by notifying the callback. getConsentState and reportConsent read back only the
 * string of this manager's own kind. The callback can be swapped at any time and is read when each
 * call runs.
 */
package app.consent

import app.consent2.BitFieldCodec
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.util.Constants
import com.selmemex.mobilesdk.util.Constants.IabKey
import common.ConsentUpdateCallback
import consent.ConsentPreferences
import consent.tcf.decode.ConsentStringFields
import core.ConsentStringDecoder
import core.ConsentStringEncoder
import core.ConsentStringInput
import java.time.Instant
import storage.DataStorage

/**
 * Turns a consent choice into a TC string and stores it. The primary manager stores the IAB TC string with the
 * IABTCF_* values the TCF specification defines; the secondary one stores the SDK's own copy (the LR string).
 */
internal class ConsentManager(
    private val secondary: Boolean,
    private var consentUpdateCallback: ConsentUpdateCallback?,
    @Suppress("unused") private val storage: DataStorage?,
    private val vendorListRepository: VendorListRepository?,
    private val preferences: ConsentPreferences?,
    private val configurationProvider: ConfigurationProvider?,
    private val encoder: ConsentStringEncoder,
    private val decoder: ConsentStringDecoder,
) {
    /**
     * A null callback silences saveConsent and reportConsent until another one is set.
     */
    fun setConsentUpdateCallback(callback: ConsentUpdateCallback?) {
        consentUpdateCallback = callback
    }

    /**
     * Null when preferences are absent or nothing of this kind is stored, so each manager sees
     * only its own string.
     */
    private fun storedString() = if (secondary) preferences?.getLrTcString() else preferences?.getTcString()

    /** The choice the stored string holds, null when none is stored. */
    fun getConsentState(): ConsentStringFields? = storedString()?.let { decoder.decode(it)?.fields }

    /**
     * Stores [newConsentData]; null means accept all: every purpose, special feature and vendor of the vendor list
     * (and legitimate interest wherever a vendor declares it). [consentScreen] is the consent screen the choice was
     * made on.
     */
    fun saveConsent(newConsentData: ConsentData?, consentScreen: Int?, @Suppress("UNUSED_PARAMETER") eventOrigin: EventOrigin) {
        // Either may be null; then the accept-all sets are empty and the versions and cmpId below
        // fall back to 0.
        val vendorList = vendorListRepository?.getVendorList()
        val configuration = configurationProvider?.getConfiguration()
        val vendors = vendorList?.vendors?.values ?: emptyList()
        // A given choice is used as it stands, even with empty sets; only a null choice takes
        // every purpose id of the list, e.g. purposes 1 to 11 give {1..11}.
        val purposes = newConsentData?.purposeConsents ?: vendorList?.purposes?.values?.map { it.id }?.toSet() ?: emptySet()
        // The union of all vendors' legitimate-interest purposes, e.g. vendors declaring [2,7] and
        // [7,9] give {2,7,9}.
        val interests = newConsentData?.purposeLegitimateInterests ?: vendors.flatMap { it.legIntPurposes }.toSet()
        val features = newConsentData?.specialFeatureOptIns ?: vendorList?.specialFeatures?.values?.map { it.id }?.toSet() ?: emptySet()
        val vendorConsents = newConsentData?.vendorConsents ?: vendors.map { it.id }.toSet()
        // Only vendors declaring at least one legitimate-interest purpose are included.
        val vendorInterests = newConsentData?.vendorLegitimateInterests ?: vendors.filter { it.legIntPurposes.isNotEmpty() }.map { it.id }.toSet()
        val publisher = configuration?.consentDataConfig?.publisher
        // One instant serves as created, updated and, for the primary manager, the last shown
        // time.
        val now = Instant.now()
        // The consent screen is clamped to 0..63 so it fits in six bits (70 gives 63, null gives
        // 0); the language keeps the locale's first two characters, and the country falls back to
        // "AA".
        val tcString = encoder.encode(
            ConsentStringInput(
                created = now,
                updated = now,
                cmpId = newConsentData?.sdkInfo?.sdkId ?: configuration?.cmpId ?: 0,
                cmpVersion = newConsentData?.sdkInfo?.sdkVersion ?: Constants.getCmpVersion(),
                consentScreen = (consentScreen ?: 0).coerceIn(0, 63),
                consentLanguage = PrivacyManagerHelper.resolveLocale().take(2),
                vendorListVersion = vendorList?.vendorListVersion ?: 0,
                policyVersion = vendorList?.tcfPolicyVersion ?: 0,
                isServiceSpecific = true,
                useNonStandardTexts = false,
                specialFeatureOptIns = features,
                purposesConsents = purposes,
                purposesLITransparency = interests,
                purposeOneTreatment = configuration?.consentDataConfig?.purposeOneTreatment ?: false,
                publisherCC = publisher?.countryCode ?: "AA",
                vendorConsents = vendorConsents,
                vendorLegitimateInterests = vendorInterests,
                publisherRestrictions = emptySet(),
            )
        )
        // The secondary manager writes only the LR string; the IAB values, CMP info, time and rate
        // are left untouched.
        if (secondary) {
            preferences?.setLrTcString(tcString)
        } else {
            // This length is the vendor list's highest purpose id, or else the highest chosen id,
            // e.g. with no list, purposes {1,4} and interests {2} give 4.
            val maxPurpose = vendorList?.purposes?.values?.maxOfOrNull { it.id } ?: (purposes + interests).maxOrNull() ?: 0
            val maxVendor = vendors.maxOfOrNull { it.id } ?: (vendorConsents + vendorInterests).maxOrNull() ?: 0
            preferences?.setTcString(tcString)
            // The publisher entries keep only the chosen ids that the publisher configuration
            // lists, e.g. purposes {1,2,3} and publisher purposes [2,5] give {2}.
            preferences?.setIabValues(mapOf(
                IabKey.IABTCF_PURPOSE_CONSENTS_KEY to BitFieldCodec.toBitString(maxPurpose, purposes),
                IabKey.IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY to BitFieldCodec.toBitString(maxPurpose, interests),
                IabKey.IABTCF_SPECIAL_FEATURES_OPT_INS_KEY to BitFieldCodec.toBitString(SPECIAL_FEATURES, features),
                IabKey.IABTCF_VENDOR_CONSENTS_KEY to BitFieldCodec.toBitString(maxVendor, vendorConsents),
                IabKey.IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY to BitFieldCodec.toBitString(maxVendor, vendorInterests),
                IabKey.IABTCF_PUBLISHER_CONSENT_KEY to BitFieldCodec.toBitString(maxPurpose, purposes.intersect(publisher?.purposes?.toSet() ?: emptySet())),
                IabKey.IABTCF_PUBLISHER_LEGITIMATE_INTERESTS_KEY to
                    BitFieldCodec.toBitString(maxPurpose, interests.intersect(publisher?.legitimateInterests?.toSet() ?: emptySet())),
                IabKey.IABTCF_PURPOSE_ONE_TREATMENT_KEY to if (configuration?.consentDataConfig?.purposeOneTreatment == true) 1 else 0,
            ))
            preferences?.setCmpInfo(configuration?.cmpId, Constants.getCmpVersion(), vendorList?.tcfPolicyVersion, publisher?.countryCode ?: "AA", 0)
            // ConsentDataMapper.isConsentValid measures the 390-day limit from this time.
            preferences?.setLastShownTime(now.toEpochMilli())
            // Legitimate interests are not counted, so a choice holding only purpose interests {2}
            // is rated REJECTED.
            preferences?.setConsentRatesValue(when {
                newConsentData == null -> ConsentPreferences.ACCEPTED
                purposes.isEmpty() && vendorConsents.isEmpty() && features.isEmpty() -> ConsentPreferences.REJECTED
                else -> PARTIAL
            })
            preferences?.setNextDisplay(0)
            preferences?.setVendorChanged(false)
            preferences?.onConfigurationVersionChanged(false)
        }
        // This runs in both modes, and also when preferences is null and nothing was stored.
        consentUpdateCallback?.onConsentUpdated(tcString)
    }

    /** Tells the update callback about the stored consent, e.g. after it was brought from another device. */
    fun reportConsent() {
        // Passes null when nothing of this manager's kind is stored.
        consentUpdateCallback?.onConsentUpdated(storedString())
    }

    /** The stored consent is still valid at start: the update callback hears about it. */
    fun onConsentValid() = reportConsent()

    companion object {
        // The special-feature bit field always has this length, whatever the vendor list holds.
        const val SPECIAL_FEATURES = 2
        // The rate for any explicit choice that grants some purpose, vendor or feature.
        const val PARTIAL = "partial"
    }
}
