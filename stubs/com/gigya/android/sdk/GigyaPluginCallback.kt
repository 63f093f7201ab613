// Stand-in for the Gigya Android SDK's GigyaPluginCallback (Gigya SDK stand-in): what a screen set reports.
package com.gigya.android.sdk

import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent

open class GigyaPluginCallback<T> {
    open fun onLogin(accountObj: T) {}

    open fun onError(event: GigyaPluginEvent?) {}

    open fun onHide(event: GigyaPluginEvent, screen: String?) {}

    open fun onLogout() {}

    open fun onSubmit(event: GigyaPluginEvent) {}
}
