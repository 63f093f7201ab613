package com.sollalia.utils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ConfigParser {
    /**
     * JSON object text as a React Native map; null when the text is not a JSON object (an unset remote config
     * value is "").
     */
    fun parse(json: String): ReadableMap? {
        return try {
            Arguments.makeNativeMap(toMap(JSONObject(json)))
        } catch (e: JSONException) {
            null
        }
    }

    private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { unwrap(json.get(it)) }

    private fun unwrap(value: Any?): Any? = when (value) {
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
