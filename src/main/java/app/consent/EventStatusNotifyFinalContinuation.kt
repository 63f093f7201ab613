/*
 * Passes condition true and the instance's storage and preferences to the event status listener
 * handler's notify.
 */
package app.consent

import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler

internal suspend fun eventStatusNotifyFinalContinuation() {
    EventStatusListenerCommandHandler.notify(
        condition = true,
        storage = instance.getStorage(),
        preferences = instance.getPreferences()
    )
}
