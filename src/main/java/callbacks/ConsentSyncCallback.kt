package callbacks

import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import errors.ConsentResult

/** Told how a preference-link sync ended: the subject's data, what the sync did, and the error of a failure. */
interface ConsentSyncCallback {
    fun onResult(data: PLSubjectData?, syncDataStatus: PLSynchronizationStatus, error: ConsentResult?)
}

/** The sync continuations' name for the same callback. */
typealias SyncCallback = ConsentSyncCallback
