/*
 * Decorates a SyncResultCallback so that a result pulled from the server is written to local
 * preferences before the caller receives it. Errors are forwarded at once as FAILURE. For
 * UPDATE_LOCALLY, selected consent strings and a config version are copied from the server data
 * map into PreferenceLinkHelper.preferences, and the server timestamp is recorded as the last sync
 * time. Every error-free path then strips the request's identifying field from dataMap and
 * forwards data and status unchanged.
 */
package privacy.sync

import callback.SyncResultCallback
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.model.PMSyncDataRequest
import com.selmemex.plsdkandroid.util.PLError
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import util.Constants
import util.Logger

/**
 * request contributes only identifyingField, which names the entry to strip before forwarding.
 */
internal class SyncResultWrapper(private val delegate: SyncResultCallback, private val request: PMSyncDataRequest): SyncResultCallback {

    override fun onResult(data: PLSubjectData?, status: PLSynchronizationStatus, e: PLError?) {
        // An error overrides status and data: the delegate gets FAILURE with null data even when
        // data was supplied.
        if (e != null) {
            delegate.onResult(null, PLSynchronizationStatus.FAILURE, e)
            Logger.error(this, "PLSubject data syncing failed with error: ${e.message}")
            return
        }

        // sync policy data locally if server's metadata is newer than locally's metadata
        if (status == PLSynchronizationStatus.UPDATE_LOCALLY){

            val timestamp = data?.metaData?.timestamp
            val preferences = PreferenceLinkHelper.preferences

            // Missing data, a missing timestamp, or an unset preferences store all fail as NO_DATA
            // before anything is written.
            if (data == null || timestamp == null || preferences == null) {
                val errorValue = PLError.NO_DATA
                delegate.onResult(null, PLSynchronizationStatus.FAILURE, errorValue)
                Logger.error(this, "PLSubject data syncing failed with error: ${errorValue.message}")
                return
            }

            val syncTime = timestamp.toLong()

            // update the iab string if in the attributes
            if (data.data.containsKey(Constants.PreferenceKey.IAB_TC_STRING_KEY.key())) {
                // Each attribute is copied only when its key is present, so absent keys leave the
                // stored value untouched.
                val newGDPRString = data.data[Constants.PreferenceKey.IAB_TC_STRING_KEY.key()].toString()
                preferences.putString(preferences.sharedPreferences, Constants.PreferenceKey.IAB_TC_STRING.key(), newGDPRString)
            }

            // update the LR string if in the attributes
            if (data.data.containsKey(Constants.PreferenceKey.LR_TC_STRING_KEY.key())) {
                val newLRString = data.data[Constants.PreferenceKey.LR_TC_STRING_KEY.key()].toString()
                preferences.putString(preferences.sharedPreferences, Constants.PreferenceKey.LR_TC_STRING.key(), newLRString)
            }

            // update the additional consent string if in the attributes
            if (data.data.containsKey(Constants.PreferenceKey.IABTCF_ADDTLCONSENT_KEY.key())) {
                val newAdtlString = data.data[Constants.PreferenceKey.IABTCF_ADDTLCONSENT_KEY.key()].toString()
                preferences.putString(preferences.sharedPreferences, Constants.PreferenceKey.IABTCF_ADDTLCONSENT.key(), newAdtlString)
            }

            // update the LR tcf config version if in the attributes
            if (data.data.containsKey(Constants.PreferenceKey.LIVE_RAMP_TCF_CONFIG_VERSION_KEY.key())) {
                val newTcfConfigVersionString = data.data[Constants.PreferenceKey.LIVE_RAMP_TCF_CONFIG_VERSION_KEY.key()].toString()
                // toInt throws NumberFormatException for non-integer text such as "3.0". The
                // exception escapes onResult, so the delegate is never called, and the strings
                // already written stay written.
                val newTcfConfigVersion = newTcfConfigVersionString.toInt()
                preferences.sharedPreferences.edit().putInt(Constants.PreferenceKey.LIVE_RAMP_TCF_CONFIG_VERSION.key(), newTcfConfigVersion).apply()
            }

            // update the sync date
            preferences.sharedPreferences.edit().putLong(Constants.PreferenceKey.LAST_SYNC_TIME.key(), syncTime).apply()
        }
        // Runs for every error-free status, not only UPDATE_LOCALLY, so the identifying field is
        // never forwarded to the delegate.
        data?.dataMap?.remove(request.identifyingField)
        // e is always null here because errors returned earlier.
        delegate.onResult(data, status, e).also {
            Logger.info(this, "PrivacyManager data is synced successfully...")
        }
    }
}
