package com.selmemex.mobilesdk.ui.activity

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.consent.Sdk
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import core.ConsentStringDecoder
import events.ConsentEvent.ACCEPT_ALL_BUTTON_CLICKED
import events.ConsentEvent.CMP_UI_SHOWN
import events.ConsentEvent.DENY_ALL_BUTTON_CLICKED
import events.ConsentEvent.EXIT_BUTTON_CLICKED
import events.ConsentEvent.SAVE_AND_EXIT_BUTTON_CLICKED
import events.ConsentEvent.USER_ACTION_COMPLETE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ParentHomeScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sdk: Sdk

    @After
    fun stop() = sdk.stop()

    /** Starts the SDK, opens the consent screens as a host does, and returns the screen. */
    private fun open(appId: String = "demo-app"): ParentHomeScreen {
        sdk = Sdk(appId).start()
        Sdk.settle()
        shadowOf(app).clearNextStartedActivities()
        val result = Sdk.Result()
        LRPrivacyManager.presentUserInterface(result)
        Sdk.await { result.success != null }
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ParentHomeScreen::class.java, intent).setup().get().also { Sdk.settle() }
    }

    private fun ParentHomeScreen.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun ParentHomeScreen.click(id: Int) = findViewById<View>(id)!!.performClick().also { Sdk.settle() }
    private fun confirmDialog() = ShadowDialog.getLatestDialog()!!.findViewById<View>(R.id.pmDialogConfirm)!!.performClick().also { Sdk.settle() }
    private fun fields() = ConsentStringDecoder().decode(LRPrivacyManager.getIABTCString()!!)!!.fields
    private fun purposes() = fields().purposesConsents

    /** The switches of the screen shown, by their text. */
    private fun ParentHomeScreen.switches(): Map<String, SwitchCompat> {
        fun View.all(): List<SwitchCompat> = when (this) {
            is SwitchCompat -> listOf(this)
            is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).all() }
            else -> emptyList()
        }
        return window.decorView.all().associateBy { it.text.toString() }
    }

    private fun ParentHomeScreen.flip(vararg names: String) = names.forEach { switches()[it]!!.performClick() }.also { Sdk.settle() }

    @Test
    fun noticeShowsTheConfiguredButtonsAndAcceptAllStoresEveryPurpose() {
        val screen = open()
        assertEquals(listOf("Deny all", "Accept all", "Manage settings"), listOf(R.id.pmFirstTv, R.id.pmSecondTv, R.id.pmThirdTv).map { screen.text(it) })
        assertEquals("Manage vendors", screen.text(R.id.pmHsSecondNavLink))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pmHsCloseButton)!!.visibility)
        val third = screen.findViewById<TextView>(R.id.pmThirdTv)!!
        assertNotEquals((third.background.current as GradientDrawable).color?.defaultColor, third.currentTextColor)
        screen.click(R.id.pmSecondTv)
        assertTrue(screen.isFinishing)
        assertEquals((1..11).toSet(), purposes())
        assertEquals(listOf(CMP_UI_SHOWN, ACCEPT_ALL_BUTTON_CLICKED, USER_ACTION_COMPLETE), sdk.events.takeLast(3))

        sdk.stop()
        val again = open()
        again.click(R.id.pmThirdTv)
        assertTrue(again.switches().values.all { it.isChecked })
        again.click(R.id.pmThirdTv)
        assertEquals((1..11).toSet(), purposes())
    }

    @Test
    fun denyAllStoresNoPurpose() {
        val screen = open()
        screen.click(R.id.pmFirstTv)
        assertTrue(screen.isFinishing)
        assertEquals(emptySet<Int>(), purposes())
        assertEquals(listOf(DENY_ALL_BUTTON_CLICKED, USER_ACTION_COMPLETE), sdk.events.takeLast(2))
    }

    @Test
    fun manageSettingsNavigatesAndSaveAndExitStoresTheChoices() {
        val screen = open()
        screen.click(R.id.pmThirdTv)
        assertEquals(listOf("Deny all", "Save and exit"), listOf(R.id.pmFirstTv, R.id.pmThirdTv).map { screen.text(it) })
        assertEquals("Privacy information", screen.text(R.id.pmHsSecondNavLink))
        screen.flip("Store and/or access information on a device", "Use profiles to select personalised advertising")
        screen.click(R.id.pmThirdTv)
        assertTrue(screen.isFinishing)
        assertEquals(setOf(1, 4), purposes())
        assertEquals(listOf(SAVE_AND_EXIT_BUTTON_CLICKED, USER_ACTION_COMPLETE), sdk.events.takeLast(2))
    }

    @Test
    fun manageVendorsListsTheVendorsAndSaveAndExitStoresTheirConsent() {
        val screen = open()
        screen.click(R.id.pmHsSecondNavLink)
        assertEquals(listOf("Alpha Ads", "beta analytics", "Epsilon Metrics", "Gamma Media", "#Delta"), screen.switches().keys.toList())
        screen.flip("beta analytics", "Epsilon Metrics")
        screen.click(R.id.pmThirdTv)
        assertEquals(setOf(2, 40), fields().vendorConsents)
    }

    @Test
    fun screenOpenedBeforeTheSdkIsReadyCloses() {
        sdk = Sdk()
        assertTrue(Robolectric.buildActivity(ParentHomeScreen::class.java).setup().get().also { Sdk.settle() }.isFinishing)
    }

    @Test
    fun backOnTheNoticeShowsTheBackDialog() {
        val screen = open()
        screen.onBackPressed()
        assertEquals("Make a choice", ShadowDialog.getLatestDialog()!!.findViewById<TextView>(R.id.pmDialogTitle)!!.text.toString())
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun dialogsConfirmTheActionsWhenEnabled() {
        var screen = open("dialogs-app")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pmThirdTv)!!.visibility)
        assertEquals("Manage settings", screen.text(R.id.pmFirstTv))
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.pmHsCloseButton)!!.visibility)
        screen.click(R.id.pmSecondTv)
        assertEquals("Accept all", ShadowDialog.getLatestDialog()!!.findViewById<TextView>(R.id.pmDialogTitle)!!.text.toString())
        assertNull(LRPrivacyManager.getIABTCString())
        confirmDialog()
        assertTrue(screen.isFinishing)
        assertEquals((1..11).toSet(), purposes())

        sdk.stop()
        screen = open("dialogs-app")
        screen.click(R.id.pmFirstTv)
        screen.click(R.id.pmFirstTv)
        confirmDialog()
        assertEquals(emptySet<Int>(), purposes())

        sdk.stop()
        screen = open("dialogs-app")
        screen.click(R.id.pmFirstTv)
        screen.click(R.id.pmHsCloseButton)
        assertEquals("Save your choices?", ShadowDialog.getLatestDialog()!!.findViewById<TextView>(R.id.pmDialogTitle)!!.text.toString())
        confirmDialog()
        assertTrue(screen.isFinishing)
        assertEquals(listOf(EXIT_BUTTON_CLICKED, USER_ACTION_COMPLETE), sdk.events.takeLast(2))
    }
}
