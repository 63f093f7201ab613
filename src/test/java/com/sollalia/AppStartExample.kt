package com.sollalia

import android.view.View
import app.consent.PrivacyManagerHelper
import app.consent.Sdk
import backend.startBackend
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.gigya.android.sdk.Gigya
import com.sollalia.gigya.models.GigyaExtendAccount
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, played as React Native would: `mvn -B test -Dtest=AppStartExample`.
 * MainActivity fetches the remote config (the fetch goes to a closed port on this machine, so the defaults below
 * are what it publishes), the package hands over the native modules, and JavaScript's calls are made by method
 * name, the consent SDK's bridge among them (against the backend stand-in; the user presses Accept all). Each call
 * prints what its promise got; the events sent to JavaScript are printed at the end.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartExample {

    @Test
    fun start() {
        val context = startApp()
        val gigya = Gigya.getInstance(GigyaExtendAccount::class.java)
        gigya.account = GigyaExtendAccount().apply { UID = "user-1" } // a session the sign-in stand-in holds
        startMainActivity(
            mapOf(
                "gigya" to """{"login":"App-Login","screens":{"login":"login-screen"},"context":{"brand":"one"}}""",
                "new_player" to "true",
                "rails" to """["home","live"]""",
            ),
        )
        val modules = SOLLALIAPackage().createNativeModules(context).associateBy { it.getName() }
        println("modules: ${modules.keys}")

        val device = modules.getValue("SOLLALIADeviceManager")
        js(device, "setOTString", "CQexample.YAAA")
        js(device, "getOTString")
        js(device, "getDarkMode")
        js(device, "setDarkMode", true)
        js(device, "getDarkMode")
        js(device, "getRemoteConfig")

        js(modules.getValue("TRAPFacebookManager"), "setGDRP", true)
        js(modules.getValue("TRAPFacebookManager"), "trackEvent", "app_open", Arguments.makeNativeMap(mapOf("source" to "example")))
        js(modules.getValue("TRAPFirebaseManager"), "setGDRP", true)

        val account = modules.getValue("TRAPGigyaManager")
        println("TRAPGigyaManager constants: ${(account as ReactContextBaseJavaModule).getConstants()}")
        js(account, "initBridge")
        js(account, "logout")
        val login = js(account, "showLoginScreen")
        val screenSet = gigya.screenSet!!
        println("  screen set ${screenSet.name} ${screenSet.params}")
        screenSet.login(GigyaExtendAccount().apply { UID = "user-2" }) // the user signs in on the screen set
        screenSet.close("login-screen")
        println("  showLoginScreen's promise -> ${login.resolved.joinToString()}")

        val backend = startBackend() // the consent SDK's backend stand-in
        val consent = modules.getValue("RNSelmemexModule")
        js(consent, "initBridge", "demo-app", "{}")
        Sdk.await { PrivacyManagerHelper.isReady() }
        js(consent, "presentUserInterface")
        Sdk.await { context.emittedEvents.any { it.first == "CONSENT_OPEN" } }
        val screen = Robolectric.buildActivity(ParentHomeScreen::class.java,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        Sdk.settle()
        screen.findViewById<View>(R.id.pmSecondTv)!!.performClick() // the user presses Accept all
        Sdk.await { context.emittedEvents.any { it.first == "CONSENT_SUCCESS" } }
        js(consent, "getIABTCString")
        js(consent, "getVendorsAllowed")
        backend.stop()

        println("events sent to JavaScript:")
        context.emittedEvents.forEach { (name, data) -> println("  $name $data") }
    }

    /** Calls a @ReactMethod by name, adding the promise JavaScript would wait on where the method takes one. */
    private fun js(module: NativeModule, method: String, vararg args: Any?): RecordingPromise {
        val target = module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val promise = RecordingPromise()
        val takesPromise = target.parameterTypes.lastOrNull() == Promise::class.java
        target.invoke(module, *(if (takesPromise) arrayOf(*args, promise) else args))
        val answer = when {
            promise.rejected != null -> " -> rejected ${promise.rejected}"
            takesPromise && promise.resolved.isEmpty() -> " -> (pending)"
            takesPromise -> " -> ${promise.resolved.joinToString()}"
            else -> ""
        }
        println("${module.getName()}.$method(${args.joinToString()})$answer")
        return promise
    }
}
