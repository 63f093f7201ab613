package app.consent2

import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.VendorConsent
import com.selmemex.mobilesdk.model.VendorData
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import consent.tcf.decode.ConsentStringFields

/** Maps the stored consent choice to what the host app asks for. */
object ConsentDataMapper {

    /** 390 days, the longest a consent stays valid. */
    const val MAX_CONSENT_AGE = 390L * 24 * 60 * 60 * 1000

    /**
     * The choice of the primary store (or else the secondary one). Purposes are allowed by consent or legitimate
     * interest, except purpose 1 under purpose one treatment; vendors by consent or legitimate interest.
     */
    fun map(state: ConsentStringFields?, secondaryState: ConsentStringFields?, configuration: Configuration?): ConsentData? {
        val fields = state ?: secondaryState ?: return null
        return ConsentData(
            fields.purposesConsents,
            fields.specialFeatureOptIns,
            fields.vendorConsents,
            fields.purposesLegitimateInterests,
            fields.vendorLegitimateInterests,
        ).apply {
            purposesAllowed += fields.purposesConsents + fields.purposesLegitimateInterests
            if (configuration?.consentDataConfig?.purposeOneTreatment == true) purposesAllowed -= 1
            vendorsAllowed = fields.vendorConsents + fields.vendorLegitimateInterests
        }
    }

    /** For each vendor asked about: whether it has consent and legitimate interest under the stored choice. */
    fun mapVendorConsents(
        vendors: List<VendorData>,
        state: ConsentStringFields?,
        secondaryState: ConsentStringFields?,
        @Suppress("UNUSED_PARAMETER") configuration: Configuration?,
        @Suppress("UNUSED_PARAMETER") vendorList: VendorList?,
    ): List<VendorConsent> {
        val fields = state ?: secondaryState
        return vendors.map {
            VendorConsent(it.id, fields?.vendorConsents?.contains(it.id) == true, fields?.vendorLegitimateInterests?.contains(it.id) == true)
        }
    }

    /** A consent is valid when both strings are stored and it was given less than 390 days ago. */
    fun isConsentValid(lastShownTime: Long, tcString: String?, lrTcString: String?): Boolean =
        !tcString.isNullOrEmpty() && !lrTcString.isNullOrEmpty() && lastShownTime > 0 &&
            System.currentTimeMillis() - lastShownTime < MAX_CONSENT_AGE
}
