// Stand-in for React Native's ReadableMap (bridge stand-in): a JavaScript object as native code reads it.
package com.facebook.react.bridge

interface ReadableMap {
    val entryIterator: Iterator<Map.Entry<String, Any?>>

    fun hasKey(name: String): Boolean

    fun getMap(name: String): ReadableMap?

    fun getString(name: String): String?

    fun toHashMap(): HashMap<String, Any>
}
