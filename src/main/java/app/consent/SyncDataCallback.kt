/*
 * Adapts the preference-link result hook: implementors write onSyncResult, and onResult forwards
 * data, status and error unchanged.
 */
package app.consent

import callback.SyncResultCallback
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLError
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus

/** The result of services.SyncDataService.syncData: the preference-link SyncResultCallback under the SDK's name. */
interface SyncDataCallback : SyncResultCallback {
    fun onSyncResult(data: PLSubjectData?, syncDataStatus: PLSynchronizationStatus, error: PLError?)

    /**
     * The only bridge, so overriding onResult again bypasses onSyncResult.
     */
    override fun onResult(data: PLSubjectData?, status: PLSynchronizationStatus, error: PLError?) =
        onSyncResult(data, status, error)
}
