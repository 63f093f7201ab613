package additionalconsent

import app.consent.ConfigurationProvider
import app.consent.VendorListRepository
import com.selmemex.mobilesdk.model.ConsentData
import consent.ConsentPreferences

/**
 * Stores the additional-consent (AC) string, version 1: "1~" and the ids of the consented providers joined by '.'.
 * Accepting all (no consent data) consents to every provider the service lists; any other choice to none.
 */
internal class AdditionalConsentManager(
    @Suppress("unused") private val vendorListRepository: VendorListRepository?,
    private val preferences: ConsentPreferences?,
    @Suppress("unused") private val configurationProvider: ConfigurationProvider?,
    private val api: AdditionalConsentApi,
) {
    suspend fun saveAdditionalConsent(newConsentData: ConsentData?) {
        val providers = if (newConsentData == null) api.getProviders().orEmpty().map { it.id }.sorted() else emptyList()
        preferences?.setAdditionalConsent("1~" + providers.joinToString("."))
    }
}
