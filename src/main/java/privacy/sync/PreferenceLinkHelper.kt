/*
 * Compares the timestamp of a local sync request with the server's copy of the subject data, and
 * reports through a SyncResultCallback whether to update locally, push to the server, or do
 * nothing. syncData checks the request on the caller's thread, then launches a coroutine that
 * fetches server data on the IO dispatcher and picks a status. For a push, it hands off to
 * updateOnServer, which saves the local data. service must be set before any call: while it is
 * null every fetch and save yields null, and the callback gets FAILURE with a null error.
 */
package privacy.sync

import callback.SyncResultCallback
import com.selmemex.plsdkandroid.model.PLGetSubjectDataRequest
import com.selmemex.plsdkandroid.model.PLSaveSubjectDataRequest
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.model.PLSynchronizationSubjectData
import com.selmemex.plsdkandroid.util.PLError
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import storage.PreferenceStorage
import util.Logger

object PreferenceLinkHelper {
    /**
     * Shared by syncData and updateOnServer for the fetch and save calls.
     */
    var service: PreferenceLinkService? = null
    /**
     * Not read here; SyncResultWrapper reads it to store values pulled from the server.
     */
    var preferences: PreferenceStorage? = null

    fun syncData(requestData: PLSynchronizationSubjectData, plSynchronizationResult: SyncResultCallback){
        // Validation failures call the callback synchronously on the caller's thread, and no
        // coroutine is started.
        if (requestData.timestamp == null) {
            return plSynchronizationResult.onResult(null, PLSynchronizationStatus.FAILURE, PLError.TIMESTAMP_NOT_FOUND).also {
                Logger.error(this, "PLSubject data syncing failed with error: ${PLError.TIMESTAMP_NOT_FOUND.message}")
            }
        }

        if (requestData.identifyingField == null || requestData.identifyingValue == null) {
            return plSynchronizationResult.onResult(null, PLSynchronizationStatus.FAILURE, PLError.IDENTIFYING_FIELD_NOT_FOUND).also {
                Logger.error(this, "PLSubject data syncing failed with error: ${PLError.IDENTIFYING_FIELD_NOT_FOUND.message}")
            }
        }

        val plGetSubjectDataRequest = PLGetSubjectDataRequest(
            requestData.apiKey,
            requestData.identifyingField?: "",
            requestData.identifyingValue?: "",
            requestData.timestamp
        )

        // Each call creates a fresh scope that is tied to no lifecycle. The callback is therefore
        // invoked from a Default-dispatcher thread, not from the caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            val result = withContext(Dispatchers.IO) {
                 service?.getSubjectData(plGetSubjectDataRequest)
            }

            // Taken only when the server returned data; every path inside returns, so the error
            // handling below runs only when there is no data.
            result?.data?.let {
                if (it.metaData?.timestamp == null) {
                    return@launch plSynchronizationResult.onResult(null, PLSynchronizationStatus.FAILURE, PLError.NO_DATA)
                }

                // The larger timestamp wins. For example, local 1000 against server 2000 gives
                // UPDATE_LOCALLY, local 3000 gives UPDATE_ON_SERVER, and equal values give
                // NOTHING_CHANGED.
                val status = if (requestData.timestamp < it.metaData.timestamp) {
                    PLSynchronizationStatus.UPDATE_LOCALLY
                } else if (requestData.timestamp > it.metaData.timestamp) {
                    PLSynchronizationStatus.UPDATE_ON_SERVER
                } else {
                    PLSynchronizationStatus.NOTHING_CHANGED
                }

                println("PL times:: Time on server: ${it.metaData.timestamp} time from shared pref: ${requestData.timestamp}")
                println("PL times:: Time on server: ${formatTimestamp(it.metaData.timestamp)} time from shared pref: ${formatTimestamp(requestData.timestamp)}")

                when(status){
                    PLSynchronizationStatus.FAILURE -> return@launch plSynchronizationResult.onResult(null, status, PLError.UNKNOWN_SYNC_STATUS_ERROR).also {
                        Logger.error(this, "Sync error: ${PLError.UNKNOWN_SYNC_STATUS_ERROR.message}")
                    }
                    PLSynchronizationStatus.NOTHING_CHANGED -> return@launch plSynchronizationResult.onResult(it, status, null).also {
                        Logger.info(this, "Sync status: NOTHING CHANGED")
                    }
                    PLSynchronizationStatus.UPDATE_LOCALLY -> return@launch plSynchronizationResult.onResult(it, status, null).also {
                        Logger.info(this, "Sync status: UPDATE LOCALLY")
                    }
                    // Pushes the local copy; the wrapper logs only when the save reports no error
                    // and forwards the result unchanged.
                    PLSynchronizationStatus.UPDATE_ON_SERVER -> {
                        val wrappedResult = object: SyncResultCallback{
                            override fun onResult(data: PLSubjectData?, status: PLSynchronizationStatus, error: PLError?) {
                                if (error == null)Logger.info(this, "Sync status: UPDATE ON SERVER")
                                plSynchronizationResult.onResult(data, status, error)
                            }
                        }

                        return@launch updateOnServer(requestData, wrappedResult)
                    }
                }
            }

            // A BAD_REQUEST_ERROR from the fetch does not fail the sync; it is handled like a
            // newer local copy, so the local data is saved to the server.
            if (result?.error == PLError.BAD_REQUEST_ERROR){
                val wrappedResult = object: SyncResultCallback{
                    override fun onResult(data: PLSubjectData?, status: PLSynchronizationStatus, e: PLError?) {
                        if (e == null) Logger.info(this, "Sync status: UPDATE ON SERVER")
                            plSynchronizationResult.onResult(data, status, e)
                    }
                }
                return@launch updateOnServer(requestData, wrappedResult)
            }

            // Any other outcome reports FAILURE with the fetch error. This includes a null result
            // when service is unset, in which case the error is also null.
            return@launch plSynchronizationResult.onResult(null, PLSynchronizationStatus.FAILURE, result?.error)

        }
    }

    /**
     * Saves requestData.data with its timestamp. On success it reports UPDATE_ON_SERVER with the
     * data the server returned; otherwise it reports FAILURE with the save error. The !! throws if
     * identifyingField is null, and only syncData checks this beforehand, so direct callers must
     * guarantee it.
     */
    suspend fun updateOnServer(requestData: PLSynchronizationSubjectData, plSynchronizationResult: SyncResultCallback) {
        val saveSubjectDataRequest = PLSaveSubjectDataRequest(requestData.data, requestData.apiKey, requestData.identifyingField!!, requestData.timestamp)
        val result = service?.saveSubjectData(saveSubjectDataRequest)

        if (result?.data != null) {
            Logger.info(this, "PrivacyManager data is updated on server successfully...")
            plSynchronizationResult.onResult(result.data, PLSynchronizationStatus.UPDATE_ON_SERVER, null)
        } else {
            plSynchronizationResult.onResult(null, PLSynchronizationStatus.FAILURE, result?.error).also {
                Logger.error(this, "PrivacyManager data updating on server failed with error: ${result?.error?.message}")
            }
        }
    }

    /**
     * The Long is taken as epoch milliseconds and formatted with the device's default locale and
     * time zone. The pattern uses hh, a 12-hour clock with no AM/PM field.
     */
    fun formatTimestamp(timestamp: Long): String {
        return SimpleDateFormat("dd/MM/yyyy hh:mm:ss").format(timestamp)
    }
}
