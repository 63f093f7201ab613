/*
 * Bridges Gigya account flows to JavaScript as device events. initBridge must run first: it
 * obtains the event emitter, listens for local session-expired and session-invalid broadcasts, and
 * fetches the account, which emits ACCOUNT_REFRESH or ACCOUNT_LOGOUT. Before that, sendEvent drops
 * every event. The three show-screen methods share showScreen, which builds screen-set parameters
 * from fixed values and the "gigya" Remote Config entry. It settles the promise once, when the
 * flow logs in, logs out or closes. Account payloads are Gson JSON strings, and the receiver is
 * unregistered when the Catalyst instance is destroyed.
 */
package com.sollalia.gigya

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.annotation.Keep
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.gigya.android.sdk.Gigya
import com.gigya.android.sdk.GigyaLoginCallback
import com.gigya.android.sdk.GigyaPluginCallback
import com.gigya.android.sdk.network.GigyaError
import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent
import com.google.gson.Gson
import com.sollalia.MainActivity
import com.sollalia.gigya.models.GigyaExtendAccount
import com.sollalia.utils.ConfigParser

class TRAPGigyaManager(
    val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), GigyaEventSender {

    /**
     * Resolved through GigyaInstanceProvider on first use, not at module construction.
     */
    private val gigya: Gigya<GigyaExtendAccount> by lazy(GigyaInstanceProvider.instance)
    /**
     * Null until initBridge runs; sendEvent is a no-op while it stays null.
     */
    private var emitter: RCTDeviceEventEmitter? = null
    private val sessionLifecycleReceiver: BroadcastReceiver
    private var isEnabled = false
    /**
     * Parsed once at construction; if MainActivity.remoteConfig is null, every lookup below yields
     * null, including the screen-set name.
     */
    var gigyaConfig: ReadableMap? =
        MainActivity.remoteConfig?.let { remoteConfig ->
            ConfigParser.parse(remoteConfig.getValue(REMOTE_CONFIG_GIGYA_KEY).asString())
        }

    init {
        sessionLifecycleReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Both expiry and invalidation are reported to JavaScript as a plain logout with
                // no payload.
                if (intent?.action == "intent_action_session_expired" || intent?.action == "intent_action_session_invalid") {
                    sendEvent(ACCOUNT_LOGOUT)
                }
            }
        }
    }

    @ReactMethod
    override fun getConstants(): Map<String, String> {
        // Exposing the names as constants lets JavaScript subscribe with the same strings that
        // sendEvent emits.
        return mapOf(
            "ACCOUNT_LOGIN" to ACCOUNT_LOGIN,
            "ACCOUNT_LOGOUT" to ACCOUNT_LOGOUT,
            "ACCOUNT_UPDATE" to ACCOUNT_UPDATE,
            "ACCOUNT_REFRESH" to ACCOUNT_REFRESH
        )
    }

    override fun getName() = TRAPGigyaManager::class.java.simpleName

    /**
     * Success emits eventName with the account JSON and failure emits ACCOUNT_LOGOUT; both resolve
     * the promise with null, so callers learn the outcome only from the event.
     */
    internal fun getAccount(promise: Promise?, eventName: String = ACCOUNT_REFRESH) {
        gigya.getAccount(true, object : GigyaLoginCallback<GigyaExtendAccount>() {
            override fun onSuccess(account: GigyaExtendAccount) {
                sendEvent(eventName, Gson().toJson(account))
                if (promise != null) {
                    promise.resolve(null)
                }
            }

            override fun onError(error: GigyaError) {
                sendEvent(ACCOUNT_LOGOUT)
                if (promise != null) {
                    promise.resolve(null)
                }
            }
        })
    }

    @ReactMethod
    @Keep
    fun initBridge(promise: Promise) {
        if (emitter == null) {
            emitter = reactContext.getJSModule(RCTDeviceEventEmitter::class.java)
        }
        val filter = IntentFilter()
        filter.addAction("intent_action_session_expired")
        filter.addAction("intent_action_session_invalid")
        // The local broadcast manager delivers only broadcasts sent within this app process.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(sessionLifecycleReceiver, filter)
        getAccount(promise)
    }

    @ReactMethod
    @Keep
    fun logout(promise: Promise) {
        gigya.logout()
        // The logout event is emitted right away, without waiting on any callback.
        sendEvent(ACCOUNT_LOGOUT, null)
        promise.resolve(null)
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(sessionLifecycleReceiver)
    }

    private fun showScreen(promise: Promise, screenSetKey: String, startScreenKey: String) {
        // Flags captured by the callback: isFinished makes the promise settle once across onLogin,
        // onHide and onLogout; hasErrored and screenName decide whether onHide refreshes the
        // account.
        var isFinished = false
        var hasErrored = false
        var screenName: String? = null

        val params = mutableMapOf<String, Any?>(
            KEY_DEVICE_TYPE to VALUE_MOBILE,
            KEY_LANGUAGE to VALUE_NL_INF,
            KEY_PROFILE_EXTRAS to VALUE_PHONES,
        )

        // The config "context" map is copied into a plain map, e.g. {"context":{"source":"app"}}
        // becomes params context = {source=app}.
        if (gigyaConfig?.hasKey(KEY_CONTEXT) == true) {
            val flattenedContext = mutableMapOf<String, Any>()
            gigyaConfig?.getMap(KEY_CONTEXT)!!.toHashMap().forEach { entry ->
                flattenedContext[entry.key] = entry.value
            }
            params[KEY_CONTEXT] = flattenedContext
        }

        val callback = object : GigyaPluginCallback<GigyaExtendAccount>() {
            override fun onLogin(accountObj: GigyaExtendAccount) {
                super.onLogin(accountObj)
                sendEvent(ACCOUNT_LOGIN, Gson().toJson(accountObj))
                if (!isFinished) {
                    isFinished = true
                    promise.resolve(null)
                }
            }

            override fun onError(event: GigyaPluginEvent?) {
                super.onError(event)
                hasErrored = true
            }

            override fun onHide(event: GigyaPluginEvent, screen: String?) {
                super.onHide(event, screen)
                val screenUpdateProfile = gigyaConfig?.getMap(KEY_SCREENS)?.getString(SCREEN_UPDATE_PROFILE)
                // A submit on the update-profile screen with no error refreshes the account,
                // emits ACCOUNT_UPDATE on close and then resolves the promise.
                if (hasErrored.not() && screenName != null && screenName.equals(screenUpdateProfile)) {
                    isFinished = true
                    getAccount(promise, ACCOUNT_UPDATE)
                }
                if (!isFinished) {
                    isFinished = true
                    promise.resolve(null)
                }
            }

            override fun onLogout() {
                super.onLogout()
                sendEvent(ACCOUNT_LOGOUT)
                if (!isFinished) {
                    isFinished = true
                    promise.resolve(null)
                }
            }

            override fun onSubmit(event: GigyaPluginEvent) {
                // toString on a missing entry gives the text "null", so after any submit
                // screenName is non-null and matches only a real screen name.
                screenName = event.getEventMap()?.get(KEY_SCREEN).toString()
                super.onSubmit(event)
            }
        }

        // startScreen is added only when the config's screens map names one for this flow.
        if (gigyaConfig?.getMap(KEY_SCREENS)?.getString(startScreenKey) != null) {
            params[KEY_SCREEN_START] = gigyaConfig?.getMap(KEY_SCREENS)?.getString(startScreenKey)
        }

        // For example, showLoginScreen reads the set name from config key "login" and the start
        // screen from screens.login.
        gigya.showScreenSet(gigyaConfig?.getString(screenSetKey), true, params, callback)
    }

    @ReactMethod
    @Keep
    fun setGDRP(isEnabled: Boolean) {
        // Check if it's different from the current value
        if (this.isEnabled == isEnabled) return
        this.isEnabled = isEnabled
    }

    @ReactMethod
    @Keep
    fun showLoginScreen(promise: Promise) {
        showScreen(promise, SCREEN_LOGIN, START_SCREEN_LOGIN)
    }

    @ReactMethod
    @Keep
    fun showRegistrationScreen(promise: Promise) {
        showScreen(promise, SCREEN_REGISTRATION, START_SCREEN_REGISTRATION)
    }

    @ReactMethod
    @Keep
    fun showUpdateProfileScreen(promise: Promise) {
        showScreen(promise, SCREEN_UPDATE_PROFILE, START_SCREEN_GIGYA_UPDATE_PROFILE)
    }

    /**
     * Returns null, and emits nothing, when initBridge has not yet set the emitter.
     */
    override fun sendEvent(event: String, payload: String?): Unit? {
        return emitter?.emit(event, payload)
    }

    companion object {
        /**
         * These names are top-level config keys holding screen-set IDs; SCREEN_UPDATE_PROFILE also
         * keys the screens map for the onHide check.
         */
        private const val SCREEN_LOGIN = "login"
        private const val SCREEN_REGISTRATION = "registration"
        private const val SCREEN_UPDATE_PROFILE = "updateProfile"

        /**
         * Keys looked up inside the config's screens map to choose the start screen.
         */
        private const val START_SCREEN_LOGIN = "login"
        private const val START_SCREEN_REGISTRATION = "registration"
        private const val START_SCREEN_GIGYA_UPDATE_PROFILE = "updateProfile"

        private const val KEY_DEVICE_TYPE = "deviceType"
        private const val KEY_LANGUAGE = "lang"
        private const val KEY_PROFILE_EXTRAS = "extraProfileFields"
        private const val KEY_CONTEXT = "context"
        private const val KEY_SCREEN = "screen"
        private const val KEY_SCREEN_START = "startScreen"
        private const val KEY_SCREENS = "screens"

        private const val VALUE_MOBILE = "mobile"
        private const val VALUE_NL_INF = "nl-inf"
        private const val VALUE_PHONES = "phones"

        const val REMOTE_CONFIG_GIGYA_KEY = "gigya"
    }
}
