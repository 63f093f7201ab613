/*
 * Passes true, storage and preferences to notify by position rather than by name.
 */
package app.consent

import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler

internal suspend fun eventStatusNotifyRetryContinuation() {
    EventStatusListenerCommandHandler.notify(
        true,
        instance.getStorage(),
        instance.getPreferences()
    )
}
