// Stand-in for React Native's NativeModule (bridge stand-in): a module JavaScript knows by its name.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}
