// Stand-in for React Native's WritableArray (bridge stand-in): an array native code builds for JavaScript.
package com.facebook.react.bridge

interface WritableArray {
    fun pushInt(value: Int)
}
