package com.sollalia.gigya

/** Account events sent to JS; initBridge's account event is ACCOUNT_REFRESH. */
const val ACCOUNT_LOGIN = "onTalpaGigyaLogin"
const val ACCOUNT_LOGOUT = "onTalpaGigyaLogout"
const val ACCOUNT_UPDATE = "onTalpaGigyaUpdate"
const val ACCOUNT_REFRESH = "onTalpaGigyaRefresh"

interface GigyaEventSender {
    fun sendEvent(event: String, payload: String? = null): Unit?
}
