// Stand-in for React Native's ReactApplicationContext (bridge stand-in). JavaScript modules are reached through
// getJSModule; the only one here is the device event emitter, which records what it emits in `emittedEvents`
// (event name and data, in order) instead of sending it to a JavaScript runtime.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    val emittedEvents = mutableListOf<Pair<String, Any?>>()

    private val emitter = object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            emittedEvents += eventName to data
        }
    }

    fun <T> getJSModule(moduleInterface: Class<T>): T = moduleInterface.cast(emitter)
}
