/*
 * Checks how TRAPGigyaManager turns the SDK account and screen-set callbacks into events for
 * JavaScript. Before each test the app and MainActivity start with a gigya remote config entry,
 * the SDK account is cleared, and a new module is built. Events are read back from the context's
 * emittedEvents in the order they were sent.
 */
package com.sollalia.gigya

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.ReactApplicationContext
import com.gigya.android.sdk.Gigya
import com.sollalia.RecordingPromise
import com.sollalia.gigya.models.GigyaExtendAccount
import com.sollalia.startApp
import com.sollalia.startMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TRAPGigyaManagerTest {
    /**
     * Remote config text under the gigya key: screen-set names for login and profile update, each
     * one's start screen, and a context object that is passed to the screens.
     */
    private val gigyaJson = """{"login":"App-Login","updateProfile":"App-Profile",""" +
        """"screens":{"login":"login-screen","updateProfile":"profile-screen"},"context":{"brand":"one","kids":false}}"""
    private val gigya = Gigya.getInstance(GigyaExtendAccount::class.java)
    private val signedIn = GigyaExtendAccount().apply { UID = "u1" }
    private lateinit var context: ReactApplicationContext
    private lateinit var module: TRAPGigyaManager

    @Before
    fun setUp() {
        context = startApp()
        startMainActivity(mapOf("gigya" to gigyaJson))
        // The SDK instance is shared across tests, so the account is cleared before the module is
        // built.
        gigya.account = null
        module = TRAPGigyaManager(context)
    }

    private fun events() = context.emittedEvents.toList()

    @Test
    fun initBridgeSendsTheAccountOrLogout() {
        gigya.account = signedIn
        val promise = RecordingPromise()
        // With an account present, initBridge sends ACCOUNT_REFRESH with the account's JSON; with
        // none, it sends ACCOUNT_LOGOUT with null data.
        module.initBridge(promise)
        gigya.account = null
        module.initBridge(RecordingPromise())

        assertEquals(listOf(ACCOUNT_REFRESH to """{"UID":"u1"}""", ACCOUNT_LOGOUT to null), events())
        assertEquals(listOf<Any?>(null), promise.resolved)
    }

    @Test
    fun loginScreenSetTakesItsParamsFromTheRemoteConfigAndSendsLogin() {
        module.initBridge(RecordingPromise())
        val promise = RecordingPromise()
        module.showLoginScreen(promise)
        val screenSet = gigya.screenSet!!
        assertEquals("App-Login", screenSet.name)
        // Besides the context and start screen from the remote config, the params carry fixed
        // deviceType, lang and extraProfileFields values.
        assertEquals(
            mapOf(
                "deviceType" to "mobile", "lang" to "nl-inf", "extraProfileFields" to "phones",
                "context" to mapOf("brand" to "one", "kids" to false), "startScreen" to "login-screen",
            ),
            screenSet.params,
        )

        // Signing in on the screen set and then closing it leaves ACCOUNT_LOGIN with that account
        // as the last event and resolves the promise with null.
        screenSet.login(signedIn)
        screenSet.close("login-screen")
        assertEquals(ACCOUNT_LOGIN to """{"UID":"u1"}""", events().last())
        assertEquals(listOf<Any?>(null), promise.resolved)
    }

    @Test
    fun updateProfileSubmitThenCloseSendsTheUpdatedAccount() {
        gigya.account = signedIn
        module.initBridge(RecordingPromise())
        val promise = RecordingPromise()
        module.showUpdateProfileScreen(promise)
        val screenSet = gigya.screenSet!!
        assertEquals("App-Profile", screenSet.name)

        // The UID is changed on the same account object, so the expected u2 shows that the update
        // event serializes the account as it is after submit.
        signedIn.UID = "u2"
        screenSet.submit("profile-screen")
        screenSet.close("profile-screen")
        assertEquals(ACCOUNT_UPDATE to """{"UID":"u2"}""", events().last())
        assertEquals(listOf<Any?>(null), promise.resolved)
    }

    @Test
    fun logoutAndAnExpiredSessionSendLogout() {
        gigya.account = signedIn
        module.initBridge(RecordingPromise())
        val promise = RecordingPromise()
        module.logout(promise)
        assertNull(gigya.account)
        assertEquals(listOf<Any?>(null), promise.resolved)

        // sendBroadcastSync delivers to registered receivers before it returns, so their events
        // are in place for the assertion below.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(Intent("intent_action_session_expired"))
        module.onCatalystInstanceDestroy()
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(Intent("intent_action_session_expired"))
        // There are three events in all, and the first comes from initBridge with the signed-in
        // account.
        assertEquals(listOf(ACCOUNT_REFRESH, ACCOUNT_LOGOUT, ACCOUNT_LOGOUT), events().map { it.first })
    }
}
