/*
 * Bridges a native consent manager to React Native. initBridge parses the JSON configuration,
 * registers an event callback, then configures and initializes the manager. Later outcomes flow
 * two ways: to native ConsentListener objects held in a shared static list, and to JavaScript as
 * named device events. The read methods resolve promises with consent strings or integer lists,
 * fetched fresh from the manager on each call. initBridge must run before any event can reach
 * JavaScript, because the emitter is only obtained there.
 */
package com.selmemex.rnlib

import androidx.annotation.Keep
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.preflink.LRPreferenceLinkConfig
import errors.ConsentResult as LRError
import events.ConsentEvent as LRConsentEvent
import events.EventCallback as LRPrivacyManagerCallback
import callbacks.ConsentCallback as LRRequestCompletionHandler
import com.google.gson.Gson

class RNSelmemexModule(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ConsentListener {

    private var emitter: DeviceEventManagerModule.RCTDeviceEventEmitter? = null

    companion object {
        const val CONSENT_OPEN = "CONSENT_OPEN"
        const val CONSENT_SUCCESS = "CONSENT_SUCCESS"
        const val CONSENT_ERROR = "CONSENT_ERROR"

        /**
         * The list lives in the companion, so every module instance shares it. Listeners are only
         * ever added, and each one is called on every success or error.
         */
        private var listeners: ArrayList<ConsentListener> = ArrayList()

        /** Registers a native listener of the consent outcome. */
        fun addConsentListener(listener: ConsentListener) = listeners.add(listener)

        /**
         * @return consent data in IAB format
         */
        fun iabTcString(): String? {
            return LRPrivacyManager.getIABTCString()
        }

        /**
         * @return consent data in SelmeMex format:
         */
        fun lrTcString(): String? {
            return LRPrivacyManager.getLRTCString()
        }

        /**
         * @return list of purposes allowed by the user:
         */
        fun purposesAllowed(): WritableArray {
            val array = Arguments.createArray()
            val data = LRPrivacyManager.getConsentData()
            // With no consent data yet, nothing is pushed and an empty array is returned. A set
            // {1, 7} becomes the JavaScript array [1, 7], in the set's iteration order.
            data?.purposesAllowed?.forEach {
                array.pushInt(it)
            }
            return array
        }

        /**
         * @return list of vendors allowed by the user:
         */
        fun vendorsAllowed(): WritableArray {
            val array = Arguments.createArray()
            val data = LRPrivacyManager.getConsentData()
            data?.vendorsAllowed?.forEach {
                array.pushInt(it)
            }
            return array
        }
    }

    @ReactMethod
    @Keep
    fun initBridge(appId: String, configJson: String) {
        // The emitter is looked up once and reused on later calls. Until this runs, sendEvent
        // silently drops every event.
        if (emitter == null) {
            emitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        }

        // Gson maps configJson onto Configuration. Malformed JSON makes fromJson throw before the
        // callback is set or anything is configured.
        val config = Gson().fromJson(configJson, Configuration::class.java)

        // Registering the callback before configure and initialize lets events raised by those
        // steps reach EventCheck.
        LRPrivacyManager.setLRPrivacyManagerCallback(EventCheck())

        LRPrivacyManager.configure(
            LRPrivacyManagerConfig(appId, config,
                LRPreferenceLinkConfig("user@demo.example", null)))

        LRPrivacyManager.setPlConfigIdentifyingValue("user@demo.example")

        LRPrivacyManager.initialize(reactApplicationContext, object : LRRequestCompletionHandler {
            // Request finished
            override fun onComplete(success: Boolean, error: LRError?) {
                // A successful initialization emits nothing here. Only a failure notifies native
                // listeners and then JavaScript, and the error detail is not forwarded to either.
                if (!success) {
                    errorReceived()
                    sendEvent(CONSENT_ERROR)
                }
            }
        })
    }

    @ReactMethod
    @Keep
    fun presentUserInterface() {
        LRPrivacyManager.presentUserInterface(object : LRRequestCompletionHandler {
            // Request finished
            override fun onComplete(success: Boolean, error: LRError?) {
                // CONSENT_OPEN is sent on completion whatever the success flag or error says.
                sendEvent(CONSENT_OPEN)
            }
        })
    }

    @ReactMethod
    @Keep
    fun getIABTCString(promise: Promise) {
        promise.resolve(iabTcString())
    }

    @ReactMethod
    @Keep
    fun getLRTCString(promise: Promise) {
        promise.resolve(lrTcString())
    }

    @ReactMethod
    @Keep
    fun getPurposesAllowed(promise: Promise) {
        promise.resolve(purposesAllowed())
    }

    @ReactMethod
    @Keep
    fun getVendorsAllowed(promise: Promise) {
        promise.resolve(vendorsAllowed())
    }

    private inner class EventCheck : LRPrivacyManagerCallback {
        // Consent manager event
        override fun onEvent(event: LRConsentEvent) {
            when (event) {
                // Only these two events count as an outcome, and all others are ignored. Each
                // reads the current consent data, hands its vendor set (null when there is no
                // data) to the native listeners, then notifies JavaScript.
                LRConsentEvent.USER_ACTION_COMPLETE, LRConsentEvent.DISABLED -> {
                    val data = LRPrivacyManager.getConsentData()
                    consentSuccess(data?.vendorsAllowed)
                    sendEvent(CONSENT_SUCCESS)
                }
                else -> {}
            }
        }

        // Consent manager error
        override fun onError(error: LRError) {
            errorReceived()
            sendEvent(CONSENT_ERROR)
        }
    }

    private fun sendEvent(eventName: String, payload: String? = null) {
        // The payload defaults to null, and every call in this class passes only an event name.
        emitter?.emit(eventName, payload)
    }

    override fun consentSuccess(vendorsAllowed: Set<Int>?) {
        listeners.forEach {
            it.consentSuccess(vendorsAllowed)
        }
    }

    override fun errorReceived() {
        listeners.forEach {
            it.errorReceived()
        }
    }

    @ReactMethod
    override fun getConstants(): Map<String, String> {
        // Keys equal their values, so JavaScript can read the event names from the module's
        // constants instead of repeating string literals.
        return mapOf(
                CONSENT_OPEN to CONSENT_OPEN,
                CONSENT_SUCCESS to CONSENT_SUCCESS,
                CONSENT_ERROR to CONSENT_ERROR
        )
    }

    override fun getName(): String {
        // JavaScript looks this module up under the class's simple name, so renaming the class
        // changes the name JavaScript must use.
        return RNSelmemexModule::class.java.simpleName
    }
}
