package examples

import app.consent.PrivacyManagerHelper
import app.consent.Sdk
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.model.EventOrigin
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The SDK's start, as a host app makes it: configure and initialize against the backend stand-in, give consent,
 * read it back. Run: mvn -B test -Dtest=SdkStartExample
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
        val result = Sdk.Result()
        PrivacyManagerHelper.giveConsentWithoutData(result, 1, EventOrigin.API)
        Sdk.await { result.success != null }
        println("accept all: ${result.success}")
        println("TC string: ${LRPrivacyManager.getIABTCString()}")
        println("LR string: ${LRPrivacyManager.getLRTCString()}")
        println("AC string: ${PrivacyManagerHelper.getAdditionalConsentString()}")
        println("vendors allowed: ${LRPrivacyManager.getConsentData()?.vendorsAllowed}")
        Sdk.settle()
        println("events: ${sdk.events}")
        println("ui state: ${PrivacyManagerHelper.getUiState()}, event: ${PrivacyManagerHelper.getEventName()}")
    }
}
