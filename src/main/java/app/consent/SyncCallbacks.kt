package app.consent

import callbacks.ConsentSyncCallback
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import errors.ConsentResult

/** The preference-link sync callback under the name the load routine gives it. */
typealias PlSubjectCallback = ConsentSyncCallback

/** A sync callback that only wants to know that the sync has ended. */
interface PreferenceLinkUpdateCallback : ConsentSyncCallback {
    fun onCompleted()

    override fun onResult(data: PLSubjectData?, syncDataStatus: PLSynchronizationStatus, error: ConsentResult?) = onCompleted()
}
