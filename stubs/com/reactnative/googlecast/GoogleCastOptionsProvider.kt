// Stand-in for react-native-google-cast's GoogleCastOptionsProvider (a React Native library, not on Maven Central):
// a plain Cast OptionsProvider base that adds no session providers; subclasses give the CastOptions.
package com.reactnative.googlecast

import android.content.Context
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

abstract class GoogleCastOptionsProvider : OptionsProvider {
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
