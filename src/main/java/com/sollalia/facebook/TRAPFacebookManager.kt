/*
 * Gates Facebook app-event logging behind a consent flag set from JavaScript. setGDRP switches SDK
 * auto logging and auto init, then fully initializes the SDK, but only when the value actually
 * changes. trackEvent drops events while the flag is false. Because the flag starts false, nothing
 * is logged before setGDRP(true).
 */
package com.sollalia.facebook

import android.os.Bundle
import androidx.annotation.Keep
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class TRAPFacebookManager(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Created on the first tracked event, so no logger exists while consent is off.
     */
    private val logger: AppEventsLogger by lazy { AppEventsLogger.newLogger(reactContext) }
    private var isEnabled = false

    override fun getName() = TRAPFacebookManager::class.java.simpleName

    @ReactMethod
    @Keep
    fun setGDRP(isEnabled: Boolean) {
        // Check if it's different from the current value
        if (this.isEnabled == isEnabled) return
        // Update the facebook services
        FacebookSdk.setAutoLogAppEventsEnabled(isEnabled)
        FacebookSdk.setAutoInitEnabled(isEnabled)
        FacebookSdk.fullyInitialize()
        // Update the value
        this.isEnabled = isEnabled
    }

    @ReactMethod
    @Keep
    fun trackEvent(event: String, customDataSources: ReadableMap) {
        if (!isEnabled) return
        logger.logEvent(
            event,
            Bundle().apply {
                // Each value becomes its toString text, so every custom parameter reaches Facebook
                // as a string.
                customDataSources.entryIterator.forEach { entry ->
                    putString(entry.key, entry.value.toString())
                }
            },
        )
    }
}
