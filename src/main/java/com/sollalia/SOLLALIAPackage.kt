/*
 * Gives React Native the app's native modules and the consent bridge. All five modules are built
 * on the same application context.
 */
package com.sollalia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.selmemex.rnlib.RNSelmemexModule
import com.sollalia.device.SOLLALIADeviceManager
import com.sollalia.facebook.TRAPFacebookManager
import com.sollalia.firebase.TRAPFirebaseManager
import com.sollalia.gigya.TRAPGigyaManager

/**
 * Hands the app's native modules, and the consent SDK's bridge, to React Native.
 */
class SOLLALIAPackage : ReactPackage {
    /**
     * Each call builds five new module instances.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            SOLLALIADeviceManager(reactContext),
            TRAPFacebookManager(reactContext),
            TRAPFirebaseManager(reactContext),
            TRAPGigyaManager(reactContext),
            RNSelmemexModule(reactContext),
        )
    }
}
