// Stand-in for the Gigya (SAP Customer Data Cloud) Android SDK's account model, a sign-in service that is not on
// Maven Central: the base type an app extends with its own account fields.
package com.gigya.android.sdk.account.models

open class GigyaAccount {
    var UID: String? = null
}
