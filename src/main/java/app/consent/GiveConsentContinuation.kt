package app.consent

import com.selmemex.mobilesdk.model.ConsentData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import errors.ConsentResult
import callbacks.ConsentCallback

/**
 * Saves the given [ConsentData] with the consent managers and notifies the callback about the result.
 *
 * @param callback A [ConsentCallback] to notify caller about giving consent success.
 * @param data The [ConsentData] to save.
 * @param consentScreen The consent screen the choice was made on, passed on to the consent managers.
 */
internal suspend fun giveConsentContinuation(
    callback: ConsentCallback,
    data: ConsentData?,
    consentScreen: Int?
) {
    try {
        // Saving runs on the Default dispatcher; an exception from any manager makes the whole
        // call report failure.
        withContext(Dispatchers.Default) {
            giveConsentDataContinuation(data, consentScreen)
        }
        // Reached only when every manager saved without throwing.
        callback.onComplete(success = true, error = null)
    } catch (error: Exception) {
        // Managers called before the failing one may already have saved.
        callback.onComplete(
            success = false,
            error = ConsentResult(
                message = "Not able to give consent, error occurred ${error.localizedMessage}."
            )
        )
    }
}
