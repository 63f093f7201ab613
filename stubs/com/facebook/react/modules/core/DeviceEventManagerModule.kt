// Stand-in for React Native's DeviceEventManagerModule (bridge stand-in): only its event emitter type, which
// ReactApplicationContext.getJSModule hands out.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
