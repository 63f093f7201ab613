// Stand-in for the Gigya (SAP Customer Data Cloud) Android SDK, a sign-in service that is not on Maven Central
// and needs its servers. Nothing is answered from fixed data: the signed-in account is whatever the run stores in
// `account` (or a screen-set login leaves there), and a shown screen set waits in `screenSet` for the run to play
// the user's actions (submit, login, error, logout, close) on it.
package com.gigya.android.sdk

import com.gigya.android.sdk.account.models.GigyaAccount
import com.gigya.android.sdk.network.GigyaError
import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent

class Gigya<T : GigyaAccount> private constructor() {
    /** The signed-in account, null while signed out. */
    var account: T? = null

    /** The screen set on screen, null when none is shown. */
    var screenSet: ScreenSet? = null
        private set

    fun getAccount(invalidate: Boolean, callback: GigyaLoginCallback<T>) {
        val current = account
        if (current != null) callback.onSuccess(current) else callback.onError(GigyaError(403005, "Unauthorized user"))
    }

    fun logout() {
        account = null
    }

    fun showScreenSet(screensSet: String?, fullScreen: Boolean, params: Map<String, Any?>, callback: GigyaPluginCallback<T>) {
        screenSet = ScreenSet(screensSet, params, callback)
    }

    inner class ScreenSet(val name: String?, val params: Map<String, Any?>, private val callback: GigyaPluginCallback<T>) {
        fun submit(screen: String) = callback.onSubmit(event("submit", screen))

        fun login(signedIn: T) {
            account = signedIn
            callback.onLogin(signedIn)
        }

        fun error(screen: String) = callback.onError(event("error", screen))

        fun logout() {
            account = null
            callback.onLogout()
        }

        fun close(screen: String?) {
            screenSet = null
            callback.onHide(event("hide", screen), screen)
        }

        private fun event(name: String, screen: String?) = GigyaPluginEvent(mapOf("eventName" to name, "screen" to screen))
    }

    companion object {
        private var instance: Gigya<*>? = null

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : GigyaAccount> getInstance(accountClass: Class<T>): Gigya<T> =
            (instance ?: Gigya<T>().also { instance = it }) as Gigya<T>
    }
}
