package disclosures

import network.ApiConfig
import network.ApiService

/** The vendor service: the global vendor list and the vendors' disclosure files. */
class DisclosureApi(private val apiConfig: ApiConfig) {
    val service: ApiService get() = apiConfig.service

    /** A disclosure file by its full address (made local like every other address). */
    suspend fun getDisclosures(url: String) = service.getDisclosures(ApiConfig.local(url))
}
