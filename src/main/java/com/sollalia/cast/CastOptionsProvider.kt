/*
 * Supplies the Cast framework options for the React Native Google Cast bridge, with the receiver
 * application ID read from the cast_id string resource.
 */
package com.sollalia.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.reactnative.googlecast.GoogleCastOptionsProvider
import com.sollalia.R

class CastOptionsProvider : GoogleCastOptionsProvider() {
    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
            .setReceiverApplicationId(context.getString(R.string.cast_id))
            .build()
    }
}
