package com.selmemex.mobilesdk

import android.content.Context
import app.consent.PrivacyManagerHelper
import callbacks.ConsentCallback
import com.selmemex.mobilesdk.model.ConsentData
import events.EventCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The SDK's public entry: a host app configures and initializes it here, and reads the stored consent. */
object LRPrivacyManager {
    fun configure(config: LRPrivacyManagerConfig) = PrivacyManagerHelper.configure(config)

    /** Loads the configuration and the vendor list; [handler] hears whether the SDK is ready. */
    fun initialize(context: Context, handler: ConsentCallback) = PrivacyManagerHelper.initialize(context, handler)

    /** The listener of the SDK's events and errors. */
    fun setLRPrivacyManagerCallback(callback: EventCallback) = PrivacyManagerHelper.setEventCallback(callback)

    /** Names the user for preference-link sync. */
    fun setPlConfigIdentifyingValue(value: String) {
        CoroutineScope(Dispatchers.Main).launch { PrivacyManagerHelper.setPlConfigIdentifyingValue(value) }
    }

    fun getIABTCString(): String? = PrivacyManagerHelper.getTcfString()

    fun getLRTCString(): String? = PrivacyManagerHelper.getLrTcString()

    fun getConsentData(): ConsentData? = PrivacyManagerHelper.getConsentData()

    fun getAuditId(): String? = PrivacyManagerHelper.getAuditId()

    fun resetAuditId() = PrivacyManagerHelper.regenerateAuditIdNow()
}
