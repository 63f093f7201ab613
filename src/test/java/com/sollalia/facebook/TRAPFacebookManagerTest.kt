/*
 * Checks TRAPFacebookManager against the Facebook SDK's own state: setGDRP drives the SDK's
 * auto-init and auto-log-app-events flags, and trackEvent creates an app event only after consent
 * has been switched on.
 */
package com.sollalia.facebook

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.react.bridge.Arguments
import com.sollalia.startApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TRAPFacebookManagerTest {
    private lateinit var module: TRAPFacebookManager

    @Before
    fun setUp() {
        module = TRAPFacebookManager(startApp())
    }

    private fun sdkFlags() = listOf(FacebookSdk.getAutoInitEnabled(), FacebookSdk.getAutoLogAppEventsEnabled())

    @Test
    fun setGDRPSwitchesTheSdkOnlyOnAChange() {
        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.setAutoLogAppEventsEnabled(true)
        module.setGDRP(false) // already off here: the SDK is left as it is
        assertEquals(listOf(true, true), sdkFlags())

        // Switching on and then off is a change each time, so the second call sets both flags to
        // false.
        module.setGDRP(true)
        module.setGDRP(false)
        assertEquals(listOf(false, false), sdkFlags())
    }

    @Test
    fun trackEventIsDroppedWhileOffAndSendsValuesAsStrings() {
        // the SDK's own debug log shows each app event it creates
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // Collects the SDK debug log lines that announce a created event; the event's JSON sits
        // between the first and the last single quote.
        fun created() = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("Created app event") }
        val data = Arguments.makeNativeMap(mapOf("episode" to 12, "show" to "News"))

        module.trackEvent("watch_off", data)
        // No setGDRP(true) has been made yet, so the SDK logs no created event.
        assertTrue(created().isEmpty())

        module.setGDRP(true)
        module.trackEvent("watch_on", data)
        val event = JSONObject(created().single().substringAfter("'").substringBeforeLast("'"))
        assertEquals("watch_on", event.get("_eventName"))
        // The integer 12 from the native map arrives as the string parameter 12.
        assertEquals("12", event.get("episode"))
        assertEquals("News", event.get("show"))
    }
}
