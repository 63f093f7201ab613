package com.selmemex.rnlib

/** Native code's listener of the consent outcome that the React Native bridge reports. */
interface ConsentListener {
    /** Consent was given or is not needed: the vendors the stored choice allows (null without one). */
    fun consentSuccess(vendorsAllowed: Set<Int>?)

    fun errorReceived()
}
