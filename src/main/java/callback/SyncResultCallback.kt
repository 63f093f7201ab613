/*
 * Declares the one result hook that SyncDataCallback renames to onSyncResult.
 */
package callback

import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLError
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus

interface SyncResultCallback {
    fun onResult(data: PLSubjectData?, status: PLSynchronizationStatus, error: PLError?)
}
