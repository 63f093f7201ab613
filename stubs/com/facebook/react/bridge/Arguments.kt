// Stand-in for React Native's Arguments (bridge stand-in): builds the values that cross the bridge, here plain
// Kotlin collections behind the ReadableMap / WritableArray types.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createArray(): WritableArray = ListArray()

    /** A map of Strings, Numbers, Booleans, nulls, nested Maps and Lists, as JavaScript would see it. */
    @JvmStatic
    fun makeNativeMap(map: Map<String, Any?>): ReadableMap = MapView(map)

    private class ListArray : WritableArray {
        val values = mutableListOf<Any?>()

        override fun pushInt(value: Int) {
            values += value
        }

        override fun toString() = values.toString()
    }

    private class MapView(private val map: Map<String, Any?>) : ReadableMap {
        override val entryIterator get() = map.entries.iterator()

        override fun hasKey(name: String) = map.containsKey(name)

        @Suppress("UNCHECKED_CAST")
        override fun getMap(name: String) = (map[name] as Map<String, Any?>?)?.let(::MapView)

        override fun getString(name: String) = map[name] as String?

        @Suppress("UNCHECKED_CAST")
        override fun toHashMap() = HashMap(map) as HashMap<String, Any>

        override fun toString() = map.toString()
    }
}
