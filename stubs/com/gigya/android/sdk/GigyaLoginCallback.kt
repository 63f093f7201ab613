// Stand-in for the Gigya Android SDK's GigyaLoginCallback (Gigya SDK stand-in).
package com.gigya.android.sdk

import com.gigya.android.sdk.network.GigyaError

abstract class GigyaLoginCallback<T> {
    abstract fun onSuccess(account: T)

    abstract fun onError(error: GigyaError)
}
