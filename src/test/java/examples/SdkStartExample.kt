/*
 * Runs the consent SDK's start end to end under Robolectric and prints what it produced: readiness
 * and state, the texts of the consent screen's three buttons, the stored TC, LR and
 * additional-consent strings, the allowed vendors, and the events and UI state. The @After stop
 * runs even when the test fails.
 */
package examples

import app.consent.PrivacyManagerHelper
import app.consent.Sdk
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SDK's start, as a host app makes it: configure and initialize against the backend stand-in; the consent
 * screen opens, Accept all is pressed; the stored consent is read back. Run: mvn -B test -Dtest=SdkStartExample
 */
@RunWith(RobolectricTestRunner::class)
class SdkStartExample {
    private val sdk = Sdk()

    @After
    fun stop() = sdk.stop()

    @Test
    fun run() {
        sdk.start()
        println("initialized: ${sdk.ready}, state ${PrivacyManagerHelper.getSdkState()}, audit id ${LRPrivacyManager.getAuditId()}")
        // Robolectric records the activity intent that the start produced, and buildActivity turns
        // that intent into a running ParentHomeScreen.
        val screen = Robolectric.buildActivity(ParentHomeScreen::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        Sdk.settle()
        val accept = screen.findViewById<TextView>(R.id.pmSecondTv)!!
        println("screen opened: ${listOf(R.id.pmFirstTv, R.id.pmSecondTv, R.id.pmThirdTv).map { screen.findViewById<TextView>(it)!!.text }}")
        accept.performClick()
        // Waiting for the LR string means the stored consent is read only after the press has been
        // processed.
        Sdk.await { LRPrivacyManager.getLRTCString() != null }
        println("pressed ${accept.text}; screen closed: ${screen.isFinishing}")
        println("TC string: ${LRPrivacyManager.getIABTCString()}")
        println("LR string: ${LRPrivacyManager.getLRTCString()}")
        println("AC string: ${PrivacyManagerHelper.getAdditionalConsentString()}")
        println("vendors allowed: ${LRPrivacyManager.getConsentData()?.vendorsAllowed}")
        Sdk.settle()
        println("events: ${sdk.events}")
        println("ui state: ${PrivacyManagerHelper.getUiState()}, event: ${PrivacyManagerHelper.getEventName()}")
    }
}
