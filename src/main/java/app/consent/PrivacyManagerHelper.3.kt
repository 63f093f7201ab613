package app.consent

import app.consent2.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.DateHelper

internal object PrivacyManagerHelper {
    fun syncUpdate() {
        getScope().launch {
            try {
                withContext(Dispatchers.Default) {
                    // The vendor list update and the configuration load run concurrently, and both
                    // are awaited before anything below reads the configuration.
                    val vendorListUpdated = async { updateVendorList() }
                    val loadConfig = async { loadConfiguration() }

                    val isVendorListUpdated = vendorListUpdated.await()
                    loadConfig.await()

                    // Only a true result refreshes the data config and checks translations.
                    if (isVendorListUpdated == true) {
                        // This runs on Main as a child coroutine and is not awaited here. The
                        // translation check below proceeds alongside it.
                        launch(Dispatchers.Main) {
                            updateDataConfig()
                        }

                        vendorRepository?.checkTranslations(
                            configManager?.getConfiguration(), resolveLocale()
                        )?.also { translate ->
                            if (translate) {
                                vendorlistRepository?.syncVendorList(
                                    configManager?.getConfiguration(), vendorRepository?.getTranslations()
                                )
                            }
                        }
                    }
                    configManager?.getConfiguration()?.preferenceLink?.let { pl ->
                        if (pl.enabled == true) {
                            // Converts the unit to milliseconds. An unknown unit gives 0, so the
                            // deadline becomes the cached time itself.
                            val timeoutMs = when (pl.timeoutOption) {
                                "hours" -> 3_600_000
                                "minutes" -> 60_000
                                "seconds" -> 1_000
                                else -> 0
                            }

                            // Stays 0 when no previous update time is known
                            var lastUpdate = 0L
                            // The deadline is the cached time plus timeoutValue units. For
                            // example, cachedValue 1_000 with 5 "minutes" gives 301_000.
                            cachedValue?.let { lastUpdate = (pl.timeoutValue ?: 0L) * timeoutMs + it }
                            // Preference data syncs only when the deadline has passed and the data
                            // is not fresh.
                            if (lastUpdate < DateHelper.currentDate().time) {
                                if (!isDataFresh()) {
                                    syncPreferenceData(
                                        object : PreferenceLinkUpdateCallback {
                                            override fun onCompleted() {}
                                        }
                                    )
                                }
                            }
                        }
                    }

                    if (isConsentValid()) {
                        coroutineDispatcher?.reloadConsent()
                    }

                    setUiState(computeUiState())

                    // withContext does not return until these child jobs finish.
                    launch {
                        updateDataTask()
                    }

                    launch {
                        updateDataCheck()
                    }
                }
            } catch (e: Exception) {
                // Any failure in the steps above is logged here and not rethrown.
                logError("Silent update failed: ${e.localizedMessage}")
            }
        }
    }
}
