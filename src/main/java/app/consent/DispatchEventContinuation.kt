package app.consent

import events.ConsentEvent

/**
 * A suspendable function that sends any Event.
 *
 * @param event A [ConsentEvent] to be dispatched.
 */
internal suspend fun dispatchEventContinuation(event: ConsentEvent) {
    // If no event callback is registered, the event is dropped.
    instance.getEventCallback()?.onEvent(event)
}
