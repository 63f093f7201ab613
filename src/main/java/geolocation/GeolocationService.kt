package geolocation

import com.selmemex.mobilesdk.model.Geolocation
import network.ApiConfig

/** Where the device is, by the geolocation service; null when it cannot tell. */
class GeolocationService(private val apiConfig: ApiConfig) {
    suspend fun fetchGeolocation(): Geolocation? = try {
        apiConfig.service.getGeolocation().body()
    } catch (e: Exception) {
        null
    }
}
