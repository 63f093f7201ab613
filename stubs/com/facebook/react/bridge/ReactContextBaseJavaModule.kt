// Stand-in for React Native's ReactContextBaseJavaModule (bridge stand-in): a native module bound to its context.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    /** Constants handed to JavaScript with the module; none by default. */
    open fun getConstants(): Map<String, Any>? = null

    /** Called when React Native tears the bridge down. */
    open fun onCatalystInstanceDestroy() {}
}
