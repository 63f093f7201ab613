package events

import errors.ConsentResult

/** The host's listener for the SDK's events and errors. */
interface EventCallback {
    fun onEvent(event: ConsentEvent)

    fun onError(error: ConsentResult)
}
