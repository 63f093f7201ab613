package additionalconsent

import network.AdditionalConsentProvider
import network.ApiConfig

/** The additional-consent providers, from the vendor service. */
class AdditionalConsentApi(private val apiConfig: ApiConfig = ApiConfig("https://vendors.privacymanager.io/")) {
    /** The providers, or null when they cannot be had. */
    suspend fun getProviders(): List<AdditionalConsentProvider>? = try {
        apiConfig.service.getAdditionalConsentProviders().takeIf { it.isSuccessful }?.body()
    } catch (e: Exception) {
        null
    }
}
