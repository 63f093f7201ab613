package analytics

import app.consent.ConfigurationProvider
import app.consent2.logWarning
import com.selmemex.mobilesdk.model.VendorList
import consent.ConsentPreferences
import java.util.Calendar
import network.ApiConfig
import storage.DataStorage

/** Sends the daily-active-users event and records the day it was sent. */
internal class DailyActiveUsersReporter(
    private val preferences: ConsentPreferences?,
    private val configurationProvider: ConfigurationProvider?,
    @Suppress("unused") private val storage: DataStorage?,
    private val vendorList: VendorList?,
) {
    /** The day is recorded only when the service took the event, so a failed send is tried again. */
    suspend fun send(apiConfig: ApiConfig, target: ConsentPreferences?) {
        val event = ConsentRatesEventFactory.create(
            preferences?.getTcString() ?: "",
            preferences?.getLrTcString() ?: "",
            vendorList,
            configurationProvider,
            preferences?.getConsentRatesValue(),
            true,
        )
        try {
            if (apiConfig.service.sendDailyActiveUsersEvent(event).isSuccessful) {
                target?.setLastActiveDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
            }
        } catch (e: Exception) {
            logWarning("Daily active users event not sent. $e")
        }
    }
}
