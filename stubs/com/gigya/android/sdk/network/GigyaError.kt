// Stand-in for the Gigya Android SDK's error type (Gigya SDK stand-in).
package com.gigya.android.sdk.network

class GigyaError(val errorCode: Int, val localizedMessage: String?) {
    override fun toString() = "GigyaError($errorCode, $localizedMessage)"
}
