package app.consent

import errors.ConsentResult

/**
 * A suspendable function that sends an Error Event.
 *
 * @param result A [ConsentResult] of the error.
 */
internal suspend fun dispatchErrorContinuation(result: ConsentResult) {
    // Nothing is sent when no event callback is registered.
    instance.getEventCallback()?.onError(result)
}
