/*
 * Fetches the remote configuration on the IO dispatcher and turns the HTTP status into a Boolean
 * result plus an updated configuration property. On a 200, the response body is compared with the
 * stored version so the listener can be told of a version change, then it gets default values and
 * is persisted. On 403, 404, any other status or an exception, the code falls back to the stored
 * configuration or, failing that, the publisher's fallback, and persists whichever it picks.
 */
package app.consent

import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.util.Constants.ResponseCode
import consent.ConfigurationChangeListener
import consent.ConfigurationStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import app.consent2.logDebug
import app.consent2.logError
import app.consent2.logInfo
import network.RetrofitClient
import retrofit2.Response

internal class ConfigurationProvider(
    private val retrofitClient: RetrofitClient,
    private val configurationChangeListener: ConfigurationChangeListener?,
    private val configurationStorage: ConfigurationStorage?,
    publisherConfiguration: LRPrivacyManagerConfig
) {
    private val publisherConfig: LRPrivacyManagerConfig = publisherConfiguration

    /**
     * Null until a fetch finishes; afterwards it holds either the fetched body or the fallback
     * chosen by handleInvalidConfiguration.
     */
    var configuration: Configuration? = null

    /**
     * Returns false only for 403 and 404; a 200, any other status or a thrown exception all return
     * true.
     */
    suspend fun fetchConfiguration(): Boolean {
        logInfo(this, "Fetching configuration list...")
        return GlobalScope.async(Dispatchers.IO) {
            try {
                val response: Response<Configuration> = retrofitClient.service.getConfigurationList()
                logDebug(this, "Configuration fetched: $response")
                when (response.code()) {
                    ResponseCode.FORBIDDEN.code -> responseForbidden()
                    ResponseCode.NOT_FOUND.code -> responseNotFound()
                    ResponseCode.OK.code -> responseOk(response)
                    else -> handleFetchingFailure()
                }
            } catch (e: Exception) {
                logError(this, "Fetching configuration error. $e")
                handleFetchingFailure()
            }
        }.await()
    }

    private suspend fun responseOk(response: Response<Configuration>): Boolean {
        val storedConfiguration = configurationStorage?.getConfiguration()
        // With empty or absent storage there is no previous version, so a first run never fires
        // the change notification.
        if (storedConfiguration != null && storedConfiguration.configurationVersion != response.body()?.configurationVersion) {
            configurationChangeListener?.onConfigurationVersionChanged(true)
        }
        configuration = response.body()
        // A null body makes this throw, and the catch in fetchConfiguration then sends it down the
        // fallback path.
        Configuration.setDefaultValues(configuration!!)
        configurationStorage?.storeConfiguration(configuration!!)
        return true
    }

    private suspend fun responseForbidden(): Boolean {
        logError(this, "Response code 403: Configuration authorization error, checking appId expiration time.")
        handleInvalidConfiguration()
        return false
    }

    private suspend fun responseNotFound(): Boolean {
        logError(this, "Response code 404: Configuration not found, checking appID expiration time.")
        handleInvalidConfiguration()
        return false
    }

    private suspend fun handleFetchingFailure(): Boolean {
        handleInvalidConfiguration()
        return true
    }

    private suspend fun handleInvalidConfiguration(): Configuration? {
        logDebug(
            this,
            "Fetching configuration failed with error response, trying with fallback configuration if application is started for the first time, otherwise use last good configuration"
        )
        // The stored configuration wins over the publisher fallback. Storing the result below
        // means a later failure finds it there.
        configuration =
            configurationStorage?.getConfiguration() ?: publisherConfig.fallbackConfiguration
        configuration?.let { configurationStorage?.storeConfiguration(it) }
        return configuration
    }
}
