package app.consent

import com.selmemex.mobilesdk.model.preflink.LRPreferenceLinkConfig
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import app.consent2.LogcatHandler
import app.consent2.logError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PrivacyManagerHelper {

    suspend fun PrivacyManager.loadSdkCoroutine(loadScope: CoroutineScope) {
        try {
            // Children launched on this scope inside loadSdkRoutine, including the Main sync job,
            // must finish before withContext returns, so components initialize only after loading
            // completes.
            withContext(Dispatchers.IO) {
                loadSdkRoutine(this)
            }
            initializeSdkComponents()
            withContext(Dispatchers.IO) {
                launchSyncJobs(this)
            }
        } catch (e: IllegalArgumentException) {
            logError(loadScope, e.localizedMessage)
            getCompletionCallback()?.onComplete(false, ConsentResult(e.localizedMessage ?: "Unknown error occurred!"))
        } catch (e: Exception) {
            // Any failure is logged and reported through the completion callback, with a fixed
            // message when none exists.
            logError(loadScope, e.localizedMessage)
            getCompletionCallback()?.onComplete(false, ConsentResult(e.localizedMessage ?: "Unknown error occurred!"))
        }
    }

    suspend fun PrivacyManager.loadSdkRoutine(scope: CoroutineScope) {

        // Configuration and vendor list are fetched in parallel; both are awaited before the saves
        // below read their results.
        val configJob = scope.async { fetchConfiguration() }
        val gvlJob = scope.async { fetchGvl() }

        val isConfigFetched = configJob.await()
        gvlJob.await()

        // Version 0 is stored when no configuration is available.
        getPreferences()?.saveConfigurationVersion(getConfigManager()?.configuration?.configurationVersion ?: 0)
        getPreferences()?.saveCmpInfo(
            getConfigManager()?.configuration?.cmpId,
            com.selmemex.mobilesdk.util.a_2.a.d(),
            getVendorListRepository()?.vendorList?.tcfPolicyVersion,
            "AA",
            0
        )

        // Initialize PL sdk
        val preferenceLinkConfig = getConfigManager()?.configuration?.preferenceLink
        if (preferenceLinkConfig?.enabled == true) {
            preferenceLinkConfig.apiKey?.let { initializePlSdk(it) }
        }

        LogcatHandler.install()
        LogcatHandler.isDebugLoggingActive = getConfigManager()?.configuration?.logging ?: false

        scope.launch {
            loadSdkRunCoroutine()
        }

        // A null fetch result counts as a failure; cached data is used only if storage reports a
        // fallback is needed.
        if (isConfigFetched != true) {
            if (getStorage()?.shouldFallback() == true) {
                getVendorRepository()?.checkTranslations(getConfigManager()?.configuration, resolveLocale())
                getVendorListRepository()?.updateVendorList(getConfigManager()?.configuration, getVendorRepository()?.getTranslations())
            }
        } else {
            scope.launch(Dispatchers.Main) {
                launchSyncJobs(this)
            }
            if (getVendorRepository()?.checkTranslations(getConfigManager()?.configuration, resolveLocale()) == true) {
                getVendorListRepository()?.syncVendorList(
                    getConfigManager()?.configuration,
                    getVendorRepository()?.getTranslations()
                )
            }
        }

        if (getConfig()?.plConfiguration != null
            && getConfig()?.plConfiguration?.identifyingValue != null
        ) {

            getConfig()?.plConfiguration?.identifyingValue?.let {
                identifyPlSubject(
                    it
                )
            }
        } else {
            // This replaces the whole PL configuration with a new one holding only the stored
            // identifying value.
            getConfig()?.plConfiguration = LRPreferenceLinkConfig()
            getConfig()?.plConfiguration?.identifyingValue = getPreferences()?.getStoredIdentifyingValue()
        }

        if (!isSubjectSynced()) {
            syncPreferenceData(PlSubjectSyncCallback())
        }

        if (isConsentValid()) {
            getConsentManager()?.onConsentValid()
        }
    }

    suspend fun PrivacyManager.loadSdkRunCoroutine() {}

    fun PrivacyManager.launchSyncJobs(scope: CoroutineScope) {
        scope.launch { consentRefreshJob() }
        // The delayed sync job's handle is passed to setSyncCallback.
        setSyncCallback(scope.launch { delayedSyncJob(this) })
    }

    suspend fun PrivacyManager.consentRefreshJob() {
        getStorage()?.refresh()
    }

    suspend fun PrivacyManager.delayedSyncJob(scope: CoroutineScope) {
        // Runs only on a new day; without a stored consent string it waits 15 seconds first.
        if (isNewDay().not()) return
        if (getPreferences()?.getConsentString().isNullOrEmpty()) {
            delay(15000)
        }

        // Skips sending if the scope was cancelled during the delay.
        if (scope.isActive) sendDauEvents()
    }

}

// Callback that ignores the result of a preference link synchronization.
class IgnoringPlSubjectCallback internal constructor() : PlSubjectCallback {
    override fun onSubjectResult(data: PLSubjectData?, status: PLSynchronizationStatus, error: ConsentResult?) {}
}
