// Stand-in for React Native's Promise (bridge stand-in): how a native method answers a JavaScript call.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
