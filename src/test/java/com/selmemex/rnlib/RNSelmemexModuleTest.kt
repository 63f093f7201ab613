package com.selmemex.rnlib

import android.view.View
import app.consent.PrivacyManagerHelper
import app.consent.Sdk
import backend.startBackend
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import com.sollalia.RecordingPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RNSelmemexModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Properties initialise in declaration order, so the backend is up and Sdk.reset() has run
     * before the context and module below are created.
     */
    private val server = startBackend().also { Sdk.reset() }
    private val context = ReactApplicationContext(app)
    private val module = RNSelmemexModule(context)
    private val heard = mutableListOf<Any?>()

    /**
     * The listener is registered on the companion object rather than on this module instance, and
     * it appends to this test instance's heard list.
     */
    init {
        RNSelmemexModule.addConsentListener(object : ConsentListener {
            override fun consentSuccess(vendorsAllowed: Set<Int>?) {
                heard += vendorsAllowed
            }

            override fun errorReceived() {
                heard += "error"
            }
        })
    }

    /**
     * Closes the backend after each test.
     */
    @After
    fun stop() = server.stop()

    private fun emitted() = context.emittedEvents.map { it.first }

    /** What a JavaScript promise would receive. */
    private fun resolved(call: (Promise) -> Unit) = RecordingPromise().also(call).resolved.single().toString()

    @Test
    fun bridgeStartsTheSdkOpensTheScreenAndReportsTheConsent() {
        module.initBridge("demo-app", """{"defaultLocale":"en"}""")
        Sdk.await { PrivacyManagerHelper.isReady() }
        Sdk.settle()
        // Clears earlier recorded launches, so nextStartedActivity below returns the activity that
        // presentUserInterface starts.
        shadowOf(app).clearNextStartedActivities()
        module.presentUserInterface()
        Sdk.await { "CONSENT_OPEN" in emitted() }
        // Robolectric only records started intents, so the screen is built from that intent by
        // hand.
        val screen = Robolectric.buildActivity(ParentHomeScreen::class.java, shadowOf(app).nextStartedActivity).setup().get()
        Sdk.settle()
        screen.findViewById<View>(R.id.pmSecondTv)!!.performClick()
        // Waits until the listener's most recent report is exactly this vendor set.
        Sdk.await { heard.lastOrNull() == setOf(1, 2, 5, 8, 40) }
        assertEquals("CONSENT_SUCCESS", emitted().last())
        assertEquals(LRPrivacyManager.getIABTCString(), resolved { module.getIABTCString(it) })
        assertEquals(LRPrivacyManager.getLRTCString(), resolved { module.getLRTCString(it) })
        assertEquals("[1, 2, 5, 8, 40]", resolved { module.getVendorsAllowed(it) })
        // Expects purposes 1 through 11, formatted as "[1, 2, …, 11]".
        assertEquals((1..11).toList().toString(), resolved { module.getPurposesAllowed(it) })
        // Each event constant maps to its own name.
        assertEquals(mapOf("CONSENT_OPEN" to "CONSENT_OPEN", "CONSENT_SUCCESS" to "CONSENT_SUCCESS", "CONSENT_ERROR" to "CONSENT_ERROR"),
            module.getConstants())
    }

    @Test
    fun anUnknownAppIsReportedAsAnError() {
        // The backend answers 404 here unless its data holds config/no-such-app.json.
        module.initBridge("no-such-app", "{}")
        Sdk.await { "CONSENT_ERROR" in emitted() }
        // The bridge's user sync may also report DISABLED (a success with no vendors), before or after.
        assertTrue("error" in heard)
    }
}
