package network

import kotlinx.serialization.json.Json
import okhttp3.MediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The client of one service: network.RetrofitClient and api.RetrofitClient are this class. */
typealias RetrofitClient = ApiConfig

/**
 * The base address of one of the SDK's services, and its Retrofit client. When the system property
 * [BACKEND_PROPERTY] is set (for example to `http://127.0.0.1:8080`), it takes the place of the scheme and host of
 * every address the SDK names, so that all of them reach that machine; the path stays. Unset, the address is the
 * one given.
 */
class ApiConfig(url: String) {
    val baseUrl: String = local(url)

    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .addConverterFactory(JSON.asConverterFactory(MediaType.get("application/json")))
            .build()
            .create(ApiService::class.java)
    }

    fun getApiService(): ApiService = service

    companion object {
        const val BACKEND_PROPERTY = "selmemex.backend"

        val JSON = Json { ignoreUnknownKeys = true }

        /** [url] with the scheme and host of [BACKEND_PROPERTY], when that is set. */
        fun local(url: String): String = System.getProperty(BACKEND_PROPERTY)?.takeIf { it.isNotBlank() }?.let { backend ->
            backend.trimEnd('/') + url.replace(Regex("^[a-z]+://[^/]*"), "").ifEmpty { "/" }
        } ?: url
    }
}
