// Stand-in for React Native's ReactPackage (React Native is a host program whose bridge needs its native
// runtime): the type a start uses to hand an app's native modules to React Native.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
