package com.selmemex.mobilesdk

import android.content.Context
import app.consent.PrivacyManagerHelper
import callbacks.ConfigurationCallback
import callbacks.ConsentCallback
import callbacks.VendorListCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.configuration.PublisherConfiguration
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

    /** Opens the consent screens; [handler] hears whether they opened. */
    fun presentUserInterface(handler: ConsentCallback) = PrivacyManagerHelper.refreshConsent(handler, true)

    /** The global vendor list, once the SDK is ready. */
    fun getGlobalVendorList(callback: VendorListCallback) = PrivacyManagerHelper.getGlobalVendorList(callback)

    /** The configuration, once the SDK is ready. */
    fun getConfiguration(callback: ConfigurationCallback) = PrivacyManagerHelper.getConfiguration(callback)

    /** The publisher's settings for the TC string. */
    val publisherTcConfiguration: PublisherConfiguration?
        get() = PrivacyManagerHelper.getPublisherConfigurationData()
}
