/*
 * Checks that TRAPFirebaseManager's setGDRP switches Analytics collection, Messaging auto-init and
 * Crashlytics collection on and off together. Messaging's flag is read directly, Crashlytics' from
 * its shared preferences, and Analytics' from its debug log.
 */
package com.sollalia.firebase

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.sollalia.awaitMain
import com.sollalia.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TRAPFirebaseManagerTest {

    @Test
    fun setGDRPSwitchesAnalyticsMessagingAndCrashlytics() {
        // Analytics keeps no readable flag; its debug log reports each switch.
        ShadowLog.setLoggable("FA", Log.DEBUG)
        val context = startApp()
        val module = TRAPFirebaseManager(context)
        val crashlyticsPrefs = context.getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE)
        // Analytics reports the switch asynchronously, so awaitMain runs the main looper until the
        // matching log line appears.
        fun analytics(on: Boolean) = ShadowLog.getLogsForTag("FA").any { it.msg == "Setting app measurement enabled (FE): $on" }

        module.setGDRP(true)
        awaitMain { analytics(true) }
        assertEquals(true, FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertEquals(true, crashlyticsPrefs.getBoolean("firebase_crashlytics_collection_enabled", false))

        module.setGDRP(false)
        awaitMain { analytics(false) }
        assertEquals(false, FirebaseMessaging.getInstance().isAutoInitEnabled)
        // The default here is true, so this passes only if false was actually stored, not merely
        // because the key is missing.
        assertEquals(false, crashlyticsPrefs.getBoolean("firebase_crashlytics_collection_enabled", true))
    }
}
