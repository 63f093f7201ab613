/*
 * Builds a sync request from the instance's API key, its configuration and the given identifying
 * field, sends it through SyncDataService and maps the reported status onto the caller's
 * SyncCallback. Inside the result handler the steps run in a fixed order: record the sync time,
 * deliver the result, optionally report consent, dispatch the synced event, then resume the
 * continuation. An UPDATE_LOCALLY result also replaces the configured additional data, so later
 * requests send the returned map.
 */
package app.consent

import app.consent2.logDebug
import app.consent2.logError
import com.selmemex.plsdkandroid.model.PMSyncDataRequest
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLError
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import errors.ConsentResult
import events.ConsentEvent
import callbacks.SyncCallback
import services.SyncDataService
import app.consent.SyncDataCallback
import time.DateProvider
import java.util.HashMap

internal suspend fun doSyncRequestContinuation(
    identifyingField: String,
    callback: SyncCallback,
    continuation: Continuation<SyncCallback>?,
    shouldReport: Boolean
) {
    // The !! operators throw when the API key or identifying value is missing, and
    // doSyncContinuation catches that and reports FAILURE.
    val syncDataRequest = PMSyncDataRequest(
        apiKey = instance.getApiKey()!!,
        value = identifyingField,
        identifyingValue = instance.getConfig()?.plConfiguration?.identifyingValue!!,
        initialData = instance.getConfig()?.plConfiguration?.additionalData,
    )

    SyncDataService.syncData(syncDataRequest, object : SyncDataCallback {
        override fun onSyncResult(
            data: PLSubjectData?,
            syncDataStatus: PLSynchronizationStatus,
            error: PLError?
        ) {
            // This is recorded before the status check, so failed syncs also update the last sync
            // time.
            instance.setLastSyncTime(DateProvider.getCurrentDate().time)

            when (syncDataStatus) {
                PLSynchronizationStatus.UPDATE_ON_SERVER -> {
                    callback.onResult(
                        data = data,
                        syncDataStatus = PLSynchronizationStatus.UPDATE_ON_SERVER,
                        error = null
                    )
                }

                PLSynchronizationStatus.UPDATE_LOCALLY -> {
                    // A copy of the returned map is stored, and a null data or dataMap leaves the
                    // configured data untouched.
                    data?.dataMap?.let { dataMap ->
                        instance.getConfig()?.plConfiguration?.additionalData =
                            HashMap(dataMap)
                    }

                    callback.onResult(
                        data = data,
                        syncDataStatus = PLSynchronizationStatus.UPDATE_LOCALLY,
                        error = null
                    )
                }

                PLSynchronizationStatus.NOTHING_CHANGED -> {
                    callback.onResult(
                        data = data,
                        syncDataStatus = PLSynchronizationStatus.NOTHING_CHANGED,
                        error = null
                    )
                }

                PLSynchronizationStatus.FAILURE -> {
                    // On FAILURE the returned data is dropped, and a null error message falls back
                    // to fixed text.
                    logError("Error occurred while syncing consent: ${error?.message}")
                    callback.onResult(
                        data = null,
                        syncDataStatus = PLSynchronizationStatus.FAILURE,
                        error = ConsentResult(
                            message = error?.message
                                ?: "Unknown error occurred during syncing user data!"
                        )
                    )
                }
            }

            // Consent is reported only when the caller asked for it and the consent is valid,
            // whatever the sync status.
            if (shouldReport && instance.isConsentValid()) {
                instance.getConsentManager()?.reportConsent()
            }

            instance.dispatchEvent(ConsentEvent.SYNCED_WITH_PREFERENCE_LINK)

            logDebug("Syncing data for user finished...")
            continuation?.resume(callback)
        }
    })
}
