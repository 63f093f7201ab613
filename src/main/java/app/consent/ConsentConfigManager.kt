package app.consent

import com.selmemex.mobilesdk.model.VendorListResponse
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.model.configuration.PublisherConfiguration
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.util.Constants
import translations.TranslationsProvider

/**
 * The state of the consent screens while they are open: the configuration, its UI settings and texts, the vendor
 * list, and the user's current choices, which the screens save as a ConsentData.
 */
object ConsentConfigManager {

    /** The selected language, which picks the texts; the SDK sets it before the screens open. */
    var language: String = "en"

    var configuration: Configuration? = null
        private set
    var uiConfig: UiConfig? = null
        private set
    var localization: LangLocalization? = null
        private set
    var vendorList: VendorListResponse? = null
        private set
    var publisherTcConfiguration: PublisherConfiguration? = null
        private set

    var purposeConsents: Set<Int> = emptySet()
    var specialFeatureOptIns: Set<Int> = emptySet()
    var vendorConsents: Set<Int> = emptySet()
    var purposeLegitimateInterests: Set<Int> = emptySet()
    var vendorLegitimateInterests: Set<Int> = emptySet()

    val sdkId: Int? get() = configuration?.cmpId
    val sdkVersion: Int get() = Constants.getCmpVersion()

    fun hasPurposeConsent(id: Int) = id in purposeConsents

    fun updatePublisherTcConfiguration(publisherTcConfiguration: PublisherConfiguration?) {
        this.publisherTcConfiguration = publisherTcConfiguration
    }

    fun updateConfiguration(configuration: Configuration) {
        this.configuration = configuration
    }

    fun updateUiConfig(uiConfig: UiConfig) {
        this.uiConfig = uiConfig
    }

    fun updateTranslations(translations: LangLocalization?) {
        localization = translations
    }

    fun currentTranslations() = localization

    /** Takes the texts of the selected language from the configuration, where it has them. */
    fun onConfigurationUpdated() {
        localization = TranslationsProvider.getLocalization(language, configuration) ?: localization
    }

    fun updateVendorList(vendorList: VendorListResponse) {
        this.vendorList = vendorList
    }

    /** Lists the vendor list's purposes and vendors; the choices start from the stored consent, or from nothing. */
    fun onVendorListUpdated() {
        vendorList?.parseVendorList()
        clearChoices()
        PrivacyManagerHelper.getConsentData()?.let {
            purposeConsents = it.purposeConsents
            specialFeatureOptIns = it.specialFeatureOptIns
            vendorConsents = it.vendorConsents
            purposeLegitimateInterests = it.purposeLegitimateInterests
            vendorLegitimateInterests = it.vendorLegitimateInterests
        }
    }

    fun release() {
        configuration = null
        uiConfig = null
        localization = null
        vendorList = null
        publisherTcConfiguration = null
        clearChoices()
    }

    private fun clearChoices() {
        purposeConsents = emptySet()
        specialFeatureOptIns = emptySet()
        vendorConsents = emptySet()
        purposeLegitimateInterests = emptySet()
        vendorLegitimateInterests = emptySet()
    }
}
