/*
 * Function object returning the Gigya SDK instance typed with GigyaExtendAccount; its shared
 * instance is passed to lazy so the SDK is fetched on first use.
 */
package com.sollalia.gigya

import com.gigya.android.sdk.Gigya
import com.sollalia.gigya.models.GigyaExtendAccount

internal class GigyaInstanceProvider : (() -> Gigya<GigyaExtendAccount>) {
    override fun invoke(): Gigya<GigyaExtendAccount> {
        return Gigya.getInstance(GigyaExtendAccount::class.java)
    }

    companion object {
        val instance = GigyaInstanceProvider()
    }
}
