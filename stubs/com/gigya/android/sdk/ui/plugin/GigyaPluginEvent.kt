// Stand-in for the Gigya Android SDK's screen-set event (Gigya SDK stand-in): the event's fields as a map.
package com.gigya.android.sdk.ui.plugin

class GigyaPluginEvent(private val eventMap: Map<String, Any?>?) {
    fun getEventMap(): Map<String, Any?>? = eventMap
}
