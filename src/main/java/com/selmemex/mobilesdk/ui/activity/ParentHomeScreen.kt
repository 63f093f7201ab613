package com.selmemex.mobilesdk.ui.activity

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import callback.ConfigurationCallback
import callback.ConsentCallback
import callback.VendorListCallback
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.UiConfig
import app.consent.ConsentConfigManager
import app.consent.PrivacyManagerHelper
import event.ConsentEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import logging.logError
import result.ConsentResult
import translations.TranslationsProvider

internal class ParentHomeScreen : HomeScreen() {

    /**
     * Runs the logo download in the given scope so it can overlap other loading. The result is
     * null when no header logo URL is configured.
     */
    private fun CoroutineScope.deferredBitmap(config: UiConfig) =
        async<Bitmap?> { config.headerLogoUrl?.let { loadLogoBitmap(it) } }

    private fun saveAndExitGetConsent(data: ConsentData, id: Int) {
        // Runs in lifecycleScope, so the save is cancelled if the screen is destroyed first.
        lifecycleScope.launch {
            PrivacyManagerHelper.giveConsentWithOrigin(SaveConsentCallback(this@ParentHomeScreen), data, id, EventOrigin.MANAGER)
        }
    }
    
    private fun userClickedAccept(id: Int) {
        lifecycleScope.launch {
            PrivacyManagerHelper.giveConsentWithoutData(AcceptAllCallback(), id, EventOrigin.MANAGER)
        }
    }

    private fun userClickedDeny(id: Int) {
        lifecycleScope.launch {
            PrivacyManagerHelper.revokeAllWithOrigin(DenyAllCallback(), id, EventOrigin.MANAGER)
        }
    }
    
    internal class SaveConsentCallback(
        private val screen: ParentHomeScreen,
    ) : ConsentCallback {

        override fun onConsentSaved(success: Boolean, result: ConsentResult?) {
            // A close request takes precedence over a confirmed exit. If neither is set, only
            // USER_ACTION_COMPLETE is sent.
            when {
                screen.isCloseRequested -> PrivacyManagerHelper.dispatchEvent(ConsentEvent.EXIT_BUTTON_CLICKED)
                screen.isExitConfirmed -> PrivacyManagerHelper.dispatchEvent(ConsentEvent.SAVE_AND_EXIT_BUTTON_CLICKED)
            }
            // Dispatched whether or not the save succeeded.
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.USER_ACTION_COMPLETE)
        }
    }

    internal class AcceptAllCallback : ConsentCallback {

        override fun onConsentSaved(success: Boolean, result: ConsentResult?) {
            // Both events are sent even when success is false.
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.ACCEPT_ALL_BUTTON_CLICKED)
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.USER_ACTION_COMPLETE)
        }
    }

    internal class DenyAllCallback : ConsentCallback {

        override fun onConsentSaved(success: Boolean, result: ConsentResult?) {
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.DENY_ALL_BUTTON_CLICKED)
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.USER_ACTION_COMPLETE)
        }
    }
    
    // The screen is initialized once both the configuration and the vendor list have arrived.
    internal class ConfigurationHandler(
        private val configLoaded: Ref.BooleanRef,
        private val screen: ParentHomeScreen,
        private val vendorsLoaded: Ref.BooleanRef,
    ) : ConfigurationCallback {
        
        /**
         * A null configuration only logs the error. configLoaded stays false, so this path never
         * starts initialization.
         */
        override fun onConfigurationResult(configuration: Configuration?, result: ConsentResult?) {
            configuration?.let {
                configLoaded.element = true

                // The stored configuration, UI config and translations are updated before
                // onConfigurationUpdated is called. Translations are rebuilt from the current ones
                // merged with the new configuration.
                with(LRPrivacyManager.publisherTcConfiguration) {
                    ConsentConfigManager.apply {
                        updatePublisherTcConfiguration(this@with)
                        updateConfiguration(it)
                        updateUiConfig(screen.resolveUiConfig(screen.isDarkMode, it.uiConfig))
                        updateTranslations(TranslationsProvider.create(currentTranslations(), it))
                        onConfigurationUpdated()
                    }
                }

                // A missing setting defaults to showing the button.
                val denyNoticeEnabled =
                    it.uiConfig?.globalUiConfig?.rejectAllFirstLayerVisibility ?: true
                screen.setDenyAllEnabledNotice(denyNoticeEnabled)
                
                val denyManagerEnabled =
                    it.uiConfig?.globalUiConfig?.rejectAllSecondLayerVisibility ?: true
                screen.setDenyAllEnabledManager(denyManagerEnabled)

                val backVisible = it.uiConfig?.globalUiConfig?.backToNoticeVisibility ?: true
                screen.setBackButtonVisible(backVisible)

                // Only an explicit false blocks going back. A null value leaves isBackAllowed
                // unchanged.
                if (it.displayNotice == false) {
                    screen.isBackAllowed = false
                }
                
                // The configuration and vendor list can arrive in either order. The flags are
                // shared Refs, so whichever handler finishes second calls initializeFromCallback.
                if (vendorsLoaded.element) screen.initializeFromCallback()
            } ?: logError("Get configuration error: $result")
        }
    }
    
    internal class VendorListHandler(
        private val vendorsLoaded: Ref.BooleanRef,
        private val configLoaded: Ref.BooleanRef,
        private val screen: ParentHomeScreen,
    ) : VendorListCallback {

        override fun onVendorListResult(list: VendorList?, result: ConsentResult?) {
            list?.let {
                vendorsLoaded.element = true
                ConsentConfigManager.apply {
                    updateVendorList(it)
                    onVendorListUpdated()
                }
                // Mirrors the check in ConfigurationHandler. A null list only logs, and
                // vendorsLoaded stays false.
                if (configLoaded.element) screen.initializeFromCallback()
            } ?: logError("Get globalVendorList error: $result")
        }
    }
}
