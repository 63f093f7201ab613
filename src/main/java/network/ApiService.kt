package network

import com.selmemex.mobilesdk.model.ConsentRatesEvent
import com.selmemex.mobilesdk.model.Geolocation
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/** The requests of the SDK's services; each is made against the base address of its ApiConfig. */
interface ApiService {
    @GET("configuration.json")
    suspend fun getConfigurationList(): Response<Configuration>

    @GET("vendor-list.json")
    suspend fun getVendorList(): Response<VendorList>

    @GET("purposes-{language}.json")
    suspend fun getTranslations(@Path("language") language: String): Response<VendorList>

    @GET
    suspend fun getDisclosures(@Url url: String): Response<DisclosureList>

    @GET("additional-consent-providers.json")
    suspend fun getAdditionalConsentProviders(): Response<List<AdditionalConsentProvider>>

    @GET("geolocation")
    suspend fun getGeolocation(): Response<Geolocation>

    @POST("daily-active-users/record")
    suspend fun sendDailyActiveUsersEvent(@Body event: ConsentRatesEvent): Response<Unit>
}

@kotlinx.serialization.Serializable
data class DisclosureList(val disclosures: List<DisclosureEntry> = emptyList())

/** One device storage disclosure as a vendor's disclosure file holds it. */
@kotlinx.serialization.Serializable
data class DisclosureEntry(
    val identifier: String? = null,
    val type: String? = null,
    val maxAgeSeconds: Long? = null,
    val cookieRefresh: Boolean? = null,
    val domain: String? = null,
    val purposes: List<Int> = emptyList(),
)

/** A provider of the additional-consent (AC) string, by its id. */
@kotlinx.serialization.Serializable
data class AdditionalConsentProvider(val id: Int, val name: String? = null)
