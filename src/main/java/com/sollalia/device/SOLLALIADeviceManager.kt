/*
 * Exposes device-level settings and Firebase Remote Config values to JavaScript through React
 * Native promises. The OT string and the dark-mode choice live in the default SharedPreferences;
 * setters write them asynchronously with apply and getters read them back. getRemoteConfig turns
 * every Remote Config entry into one JSON object, typing each value as a boolean, object, array or
 * string. It returns "{}" until setRemoteConfigFetched(true) has been called on the companion.
 * Dark mode follows the system night mode until setDarkMode stores a choice, and resetDarkMode
 * removes that choice so the system setting applies again.
 */
package com.sollalia.device

import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.annotation.Keep
import androidx.preference.PreferenceManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class SOLLALIADeviceManager(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(reactContext)

    override fun getName() = SOLLALIADeviceManager::class.java.simpleName

    @ReactMethod
    @Keep
    fun setOTString(otString: String) {
        sharedPreferences.edit().putString("OTString", otString).apply()
        println("OT android String set ROBIN: $otString")
    }

    @ReactMethod
    @Keep
    fun getOTString(promise: Promise) {
        // A missing key means setOTString was never called, so the promise is rejected rather than
        // resolved with null.
        val otString = sharedPreferences.getString("OTString", null)

        if (otString != null) {
            promise.resolve(otString)
            println("OT android String get ROBIN: $otString")
        } else {
            promise.reject("GET_OT_STRING_ERROR", "Error getting OT string", Exception("Error getting OT string"))
        }
    }

    /**
     * Native callers get an empty string instead of null when no OT string has been stored.
     */
    fun getOTTCString(): String {
        val otString = sharedPreferences.getString("OTString", null)
        if (otString != null) {
            return otString
        }
        Exception("Error getting OT string")
        return ""
    }

    @ReactMethod
    @Keep
    fun getRemoteConfig(promise: Promise) {
        val remoteConfigObject = JSONObject()

        val remoteConfig = Firebase.remoteConfig.all
        remoteConfig.forEach { (key, value) ->
            val stringValue = value.asString()

            // Worked cases: "true" is stored as boolean true, "[1,2]" as a JSONArray and
            // "{\"a\":1}" as a JSONObject; "42" tokenizes to a number, which falls to the string
            // branch and stays "42".
            when (stringValue) {
                "false", "true" -> {
                    // false and true are booleans
                    remoteConfigObject.put(key, value.asBoolean())
                }

                // Text that is empty or not valid JSON stays a string.
                else -> when (runCatching { JSONTokener(stringValue).nextValue() }.getOrNull()) {
                    // Parse as JSONObject
                    is JSONObject -> {
                        remoteConfigObject.put(key, JSONObject(stringValue))
                    }

                    // Parse as JSONArray
                    is JSONArray -> {
                        remoteConfigObject.put(key, JSONArray(stringValue))
                    }

                    // Parse as String
                    else -> {
                        remoteConfigObject.put(key, stringValue)
                    }
                }
            }
        }

        // The flag is process-wide, so until it is set every caller gets an empty object, even
        // though the entries were already converted.
        if (remoteConfigFetched) {
            promise.resolve(remoteConfigObject.toString())
        } else {
            promise.resolve("{}")
        }
    }

    @ReactMethod
    @Keep
    fun getDarkMode(promise: Promise): Boolean {
        var isSystemTheme = true
        var isDarkMode = false

        val returnMap = JSONObject()

        // The presence of the key, not its value, decides whether an explicit choice exists; a
        // stored false still means "not following the system".
        if (!sharedPreferences.contains(DARK_MODE_ENABLED_KEY)) {
            // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits, so this is true only
            // when the system is currently in night mode.
            isDarkMode =
                reactContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        } else {
            isSystemTheme = false
            isDarkMode = sharedPreferences.getBoolean(DARK_MODE_ENABLED_KEY, false)
        }

        returnMap.put("isSystemTheme", isSystemTheme)
        returnMap.put("isDarkMode", isDarkMode)

        // JavaScript receives a JSON string such as {"isSystemTheme":true,"isDarkMode":false},
        // while native callers can use the returned boolean.
        promise.resolve(returnMap.toString())
        return isDarkMode
    }

    @ReactMethod
    @Keep
    fun resetDarkMode(promise: Promise) {
        sharedPreferences.edit().remove(DARK_MODE_ENABLED_KEY).apply()
        promise.resolve(null)
    }

    @ReactMethod
    @Keep
    fun setDarkMode(enabled: Boolean) {
        sharedPreferences.edit().putBoolean(DARK_MODE_ENABLED_KEY, enabled).apply()
    }

    companion object {
        const val DARK_MODE_ENABLED_KEY = "dark_mode_enabled_key"
        /**
         * Shared by all instances and false at startup, so Remote Config stays hidden from
         * JavaScript until a fetch is reported.
         */
        private var remoteConfigFetched = false

        fun setRemoteConfigFetched(fetched: Boolean) {
            remoteConfigFetched = fetched
        }
    }
}
