package app.consent

import android.content.Context
import app.consent2.LogcatHandler
import backend.BackendServer
import backend.backendOffline
import callback.TcfCommandCallback
import com.selmemex.mobilesdk.CmpState
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler
import com.selmemex.mobilesdk.model.tcfcommands.TCData
import events.ConsentEvent.AUDIT_ID_CHANGED
import events.ConsentEvent.CMP_UI_SHOWN
import events.ConsentEvent.DISABLED
import events.ConsentEvent.LOADED
import events.ConsentEvent.LOADING
import events.ConsentEvent.NOT_SUBJECT_TO_GDPR
import events.ConsentEvent.STUB
import events.ConsentEvent.TC_LOADED
import events.ConsentEvent.USER_ACTION_COMPLETE
import java.io.File
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import truetime.TrueTimeClient

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val defaults get() = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
    private val sdks = mutableListOf<Sdk>()

    private fun sdk(appId: String = "demo-app", country: String = "DE", config: LRPrivacyManagerConfig = LRPrivacyManagerConfig(appId)) =
        Sdk(appId, country, config).also { sdks += it }

    @After
    fun stop() = sdks.forEach { it.stop() }

    private fun acceptAll() {
        val result = Sdk.Result()
        PrivacyManagerHelper.giveConsentWithoutData(result, 1, EventOrigin.API)
        Sdk.await { result.success != null }
    }

    @Test
    fun startLoadsEverythingAndOpensTheScreenWhenConsentIsDue() {
        val sdk = sdk().start()
        Sdk.settle()
        assertEquals(true, sdk.ready)
        assertEquals(listOf(STUB, LOADING, AUDIT_ID_CHANGED, LOADED, CMP_UI_SHOWN), sdk.events)
        assertEquals(CmpState.LOADED.name, PrivacyManagerHelper.getSdkState())
        assertEquals(1, defaults.getInt("IABTCF_gdprApplies", -1))
        assertEquals("com.selmemex.mobilesdk.ui.activity.ParentHomeScreen", shadowOf(app).nextStartedActivity.component?.className)
        val auditId = LRPrivacyManager.getAuditId()
        acceptAll()

        val again = sdk().start()
        Sdk.settle()
        assertEquals(listOf(STUB, LOADING, TC_LOADED, LOADED, DISABLED), again.events)
        assertEquals(auditId, LRPrivacyManager.getAuditId())
    }

    @Test
    fun startFailsWithoutAnAppIdOrWithAnUnknownOne() {
        val noId = sdk("").start()
        assertEquals(false, noId.ready)
        assertEquals("No appId provided!", noId.failure?.message)
        Sdk.settle()
        assertEquals(listOf("No appId provided!"), noId.errors)
        assertEquals(CmpState.ERROR.name, PrivacyManagerHelper.getSdkState())

        val unknown = sdk("no-such-app").start()
        assertEquals("Failed to validate. Provide valid appId!", unknown.failure?.message)
    }

    @Test
    fun unknownAppGoesOnWithAFreshStoredConfigurationAndOfflineWithTheStoredOne() {
        app.getSharedPreferences("com.selmemex.mobilesdk.preferences", Context.MODE_PRIVATE).edit()
            .putString("LR_appIdTime", System.currentTimeMillis().toString()).commit()
        val unknown = sdk(config = LRPrivacyManagerConfig("no-such-app", Configuration(appId = "fallback", geoTargeting = null))).start()
        assertEquals(true, unknown.ready)

        sdk().start()
        val offline = sdk()
        backendOffline()
        offline.start()
        assertEquals(true, offline.ready)
        assertEquals(3, PrivacyManagerHelper.getConfigManager()?.getConfiguration()?.configurationVersion)
    }

    @Test
    fun aNewVendorListBringsTheNoticeBackAfterItsVendorChangeTime() {
        fun start(vendorListVersion: Int) = sdk().apply {
            server.mount("/gdpr/demo-app/") {
                BackendServer.respond(it, 200, File(server.dataDir, "config/demo-app.json").readText().replace("\"vendorChange\": 2592000", "\"vendorChange\": 1"))
            }
            server.mount("/vendor-list.json") {
                BackendServer.respond(it, 200, File(server.dataDir, "vendors/vendor-list.json").readText()
                    .replace("\"vendorListVersion\": 150", "\"vendorListVersion\": $vendorListVersion"))
            }
        }.start().also { Sdk.settle() }
        start(150)
        acceptAll()
        Thread.sleep(1_100)
        assertEquals(DISABLED, start(150).events.last())
        assertEquals(CMP_UI_SHOWN, start(151).events.last())
    }

    @Test
    fun gdprAppliesByIncludeAndExcludeLists() {
        fun applies(appId: String, country: String): Int {
            sdk(appId, country).start()
            Sdk.settle()
            return defaults.getInt("IABTCF_gdprApplies", -1)
        }
        assertEquals(1, applies("geo-include-app", "DE"))
        assertEquals(0, applies("geo-include-app", "IT"))
        assertTrue(NOT_SUBJECT_TO_GDPR in sdks.last().events)
        assertEquals(DISABLED, sdks.last().events.last())
        assertEquals(0, applies("geo-exclude-app", "FR"))
        assertEquals(1, applies("geo-exclude-app", "IT"))
    }

    @Test
    fun dailyActiveUsersEventIsSentOncePerDay() {
        val sdk = sdk().start()
        Sdk.settle()
        assertEquals(1, sdk.server.dailyActiveUsersEvents.size)
        PrivacyManagerHelper.updateDataSilently()
        Sdk.settle()
        assertEquals(1, sdk.server.dailyActiveUsersEvents.size)

        acceptAll()
        PrivacyManagerHelper.getPreferences()?.setLastActiveDay(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % 365 + 1)
        assertTrue(PrivacyManagerHelper.isNewDay())
        PrivacyManagerHelper.updateDataSilently()
        Sdk.await { !PrivacyManagerHelper.isNewDay() }
        assertEquals(2, sdk.server.dailyActiveUsersEvents.size)
    }

    @Test
    fun eventStatusReachesRegisteredTcfListeners() {
        val heard = mutableListOf<String?>()
        fun listen() = EventStatusListenerCommandHandler.addEventListener(object : TcfCommandCallback {
            override fun onResult(tcData: TCData?, success: Boolean) {
                heard += tcData?.eventStatus
            }
        })
        val sdk = sdk()
        listen()
        sdk.start()
        Sdk.settle()
        acceptAll()
        PrivacyManagerHelper.dispatchEvent(USER_ACTION_COMPLETE)
        Sdk.settle()
        assertEquals(listOf("CMP_UI_SHOWN", "USER_ACTION_COMPLETE"), heard)

        val again = sdk()
        listen()
        again.start()
        Sdk.settle()
        assertEquals("TC_LOADED", heard.last())
    }

    @Test
    fun trueTimeKeepsTheDeviceTimeWhenTheServerCannotBeReached() {
        LogcatHandler.install()
        System.setProperty(TrueTimeClient.HOST_PROPERTY, "127.0.0.1")
        PrivacyManagerHelper.initTrueTime()
        Sdk.settle()
        assertEquals(0L, TrueTimeClient.getInstance().offsetMillis)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("NTP error occurred, device time will be used.") })
    }
}
