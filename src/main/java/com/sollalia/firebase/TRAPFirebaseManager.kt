/*
 * Lets JavaScript switch Firebase Analytics collection, Messaging auto-init and Crashlytics
 * collection together from one consent flag. The flag starts false, so a first call with false
 * returns early and changes nothing here. The first call with true turns all three services on.
 */
package com.sollalia.firebase

import androidx.annotation.Keep
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging

class TRAPFirebaseManager(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private var isEnabled = false

    override fun getName(): String {
        return TRAPFirebaseManager::class.java.simpleName
    }

    @ReactMethod
    @Keep
    fun setGDRP(enabled: Boolean) {
        // Check if it's different from the current value
        if (isEnabled == enabled) return
        // Update the value
        isEnabled = enabled
        // Update firebase services
        FirebaseAnalytics.getInstance(reactContext).setAnalyticsCollectionEnabled(enabled)
        FirebaseMessaging.getInstance().isAutoInitEnabled = enabled
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }
}
