package services

import app.consent.SyncDataCallback
import com.selmemex.plsdkandroid.model.PLSynchronizationSubjectData
import com.selmemex.plsdkandroid.model.PMSyncDataRequest
import core.ConsentStringDecoder
import privacy.sync.PreferenceLinkHelper
import privacy.sync.SyncResultWrapper
import util.Constants.PreferenceKey

/** The SDK's entry to the preference-link sync, which PreferenceLinkHelper and SyncResultWrapper carry out. */
object SyncDataService {

    /**
     * The local data sent is the request's initial data, the identifying field with its value, and the stored
     * consent strings and configuration version. Its time is when the stored TC string was last updated (0 with
     * no TC string, so that the server's data is taken); with no preferences there is no time.
     */
    fun syncData(request: PMSyncDataRequest, callback: SyncDataCallback) {
        val preferences = PreferenceLinkHelper.preferences?.sharedPreferences
        val data = HashMap<String, Any?>(request.initialData ?: emptyMap())
        data[request.identifyingField] = request.identifyingValue
        for ((subjectKey, key) in listOf(
            PreferenceKey.IAB_TC_STRING_KEY to PreferenceKey.IAB_TC_STRING,
            PreferenceKey.LR_TC_STRING_KEY to PreferenceKey.LR_TC_STRING,
            PreferenceKey.IABTCF_ADDTLCONSENT_KEY to PreferenceKey.IABTCF_ADDTLCONSENT,
        )) {
            preferences?.getString(key.key(), null)?.let { data[subjectKey.key()] = it }
        }
        if (preferences?.contains(PreferenceKey.LIVE_RAMP_TCF_CONFIG_VERSION.key()) == true) {
            data[PreferenceKey.LIVE_RAMP_TCF_CONFIG_VERSION_KEY.key()] =
                preferences.getInt(PreferenceKey.LIVE_RAMP_TCF_CONFIG_VERSION.key(), 0).toString()
        }
        val timestamp = preferences?.let { prefs ->
            prefs.getString(PreferenceKey.IAB_TC_STRING.key(), null)
                ?.let { ConsentStringDecoder().decode(it)?.fields?.dates?.timestamp } ?: 0L
        }

        PreferenceLinkHelper.syncData(
            PLSynchronizationSubjectData(
                apiKey = request.apiKey,
                identifyingField = request.identifyingField,
                identifyingValue = request.identifyingValue.toString(),
                timestamp = timestamp,
                data = data,
            ),
            SyncResultWrapper(callback, request),
        )
    }
}
