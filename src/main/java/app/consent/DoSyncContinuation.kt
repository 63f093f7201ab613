/*
 * Runs the user-data sync on the IO dispatcher and reports any exception thrown there as a FAILURE
 * result, then resumes the optional continuation with the same callback.
 */
package app.consent

import app.consent2.logError
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import errors.ConsentResult
import callbacks.SyncCallback

internal suspend fun doSyncContinuation(
    callback: SyncCallback,
    continuation: Continuation<SyncCallback>?,
    identifyingField: String,
    shouldReport: Boolean
) {
    try {
        withContext(Dispatchers.IO) {
            doSyncRequestContinuation(identifyingField, callback, continuation, shouldReport)
        }
    } catch (exception: Exception) {
        // A null exception message falls back to the same fixed text for both the log and the
        // error.
        instance.logError(exception.message ?: "Unknown error occurred during syncing user data!")
        callback.onResult(
            syncDataStatus = PLSynchronizationStatus.FAILURE,
            data = null,
            error = ConsentResult(
                message = exception.message ?: "Unknown error occurred during syncing user data!"
            )
        )
        // Only this exception path resumes here; otherwise doSyncRequestContinuation resumes the
        // continuation itself.
        continuation?.resume(callback)
    }
}
