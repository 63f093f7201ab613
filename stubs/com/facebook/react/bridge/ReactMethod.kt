// Stand-in for React Native's @ReactMethod (bridge stand-in): marks a module method JavaScript may call.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
