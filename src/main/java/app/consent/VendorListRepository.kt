package app.consent

import app.consent2.logDebug
import app.consent2.logWarning
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import consent.LocalStore
import disclosures.DisclosureApi
import storage.DataStorage

/**
 * The global vendor list: fetched from the vendor service and stored; when it cannot be fetched, the stored one,
 * or else the one that ships with the SDK.
 */
internal class VendorListRepository(
    val api: DisclosureApi,
    private val storage: DataStorage?,
    private val localStore: LocalStore?,
) {
    var vendorList: VendorList? = null
        private set

    /** True when a fresh list was fetched, false when a stored or shipped one is used instead. */
    suspend fun fetchVendorList(): Boolean? {
        val fetched = try {
            api.service.getVendorList().takeIf { it.isSuccessful }?.body()
        } catch (e: Exception) {
            logWarning("Fetching global vendor list error. $e")
            null
        }
        if (fetched != null) {
            storage?.storeVendorList(fetched)
            vendorList = fetched.apply { parseVendorList() }
            logDebug("Global vendor list ${fetched.vendorListVersion} fetched.")
            return true
        }
        vendorList = storedOrShipped()
        return false
    }

    /** Takes the stored or shipped list when none is loaded yet, then its translation. */
    suspend fun updateVendorList(configuration: Configuration?, translations: Map<String, VendorList?>?) {
        if (vendorList == null) {
            vendorList = storedOrShipped()
        }
        syncVendorList(configuration, translations)
    }

    /**
     * Puts the names and descriptions of the chosen language (PrivacyManagerHelper.resolveLocale) in place of the
     * vendor list's purposes and features, where a configuration is loaded and a translation for that language is held.
     */
    fun syncVendorList(configuration: Configuration?, translations: Map<String, VendorList?>?) {
        if (configuration == null) return
        val translation = translations?.get(PrivacyManagerHelper.resolveLocale()) ?: return
        vendorList = vendorList?.let {
            it.copy(
                purposes = it.purposes + translation.purposes,
                specialPurposes = it.specialPurposes + translation.specialPurposes,
                features = it.features + translation.features,
                specialFeatures = it.specialFeatures + translation.specialFeatures,
            ).apply { parseVendorList() }
        }
    }

    private suspend fun storedOrShipped() =
        (storage?.getVendorList() ?: localStore?.loadVendorList(FALLBACK_FILE))?.apply { parseVendorList() }

    companion object {
        const val FALLBACK_FILE = "vendor-list.json"
    }
}

/** The loaded vendor list (callers ask for it by method). */
internal fun VendorListRepository.getVendorList(): VendorList? = vendorList

/** The current configuration (callers ask for it by method). */
internal fun ConfigurationProvider.getConfiguration() = configuration
