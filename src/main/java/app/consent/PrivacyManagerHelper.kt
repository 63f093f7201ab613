package app.consent

import app.consent2.logDebug
import app.consent2.logError
import app.consent2.logWarning
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import result.ConsentResult
import callback.ConsentCallback
import callback.PlSubjectSyncListener
import listener.PlSdkInitListener
import truetime.TrueTimeClient
import java.io.IOException
import kotlin.coroutines.Continuation

object PrivacyManagerHelper {

    /**
     * Give consent using PrivacyManager's consent methods.
     */
    @JvmStatic
    fun giveConsent(callback: ConsentCallback, consentData: ConsentData, consentSource: Int?, eventOrigin: EventOrigin) {
        GlobalScope.launch(Dispatchers.Main) {
            giveConsentCoroutine(callback, consentData, consentSource, eventOrigin)
        }
    }

    private suspend fun giveConsentCoroutine(
        callback: ConsentCallback,
        consentData: ConsentData,
        consentSource: Int?,
        eventOrigin: EventOrigin
    ) {
        try {
            // Managers run on Default so the Main-launched caller is not blocked; the callback
            // below then runs back on Main.
            withContext(Dispatchers.Default) {
                giveConsentInnerCoroutine(consentData, consentSource, eventOrigin)
            }
            callback.d(true, null)
        } catch (ex: Exception) {

            // Any exception from a manager lands here, so the callback gets one call either way.
            callback.d(
                false,
                ConsentResult("Not able to give consent, error occurred ${ex.localizedMessage}.")
            )
        }
    }

    // Hands the consent to every manager that is currently available.
    private suspend fun giveConsentInnerCoroutine(
        consentData: ConsentData,
        consentSource: Int?,
        eventOrigin: EventOrigin
    ) {
        // Managers are called in this order and null ones are skipped; if one throws, those after
        // it are not called.
        getAdditionalConsentManager()?.a(consentData)
        getConsentManager()?.f(consentData, consentSource, eventOrigin)
        getSecondaryConsentManager()?.f(consentData, consentSource, eventOrigin)
    }

    object UiPresentedConsentCallback : ConsentCallback {
        /**
         * Ignores both success and result; it only logs.
         */
        override fun d(success: Boolean, result: ConsentResult?) {
            logDebug("UI presented")
        }
    }

    @JvmStatic
    fun initTrueTime() {
        GlobalScope.launch(Dispatchers.Main) {
            initTrueTimeCoroutine(this)
        }
    }

    private suspend fun initTrueTimeCoroutine(coroutineScope: CoroutineScope) {
        // Only IOException is absorbed; any other failure from initialize propagates.
        try {
            TrueTimeClient.getInstance().initialize()
        } catch (ex: IOException) {
            coroutineScope.logWarning("NTP error occurred, device time will be used.")
        }
    }

    @JvmStatic
    fun loadSdk() {
        GlobalScope.launch(Dispatchers.Main) {
            // The GVL and configuration loads run concurrently; both must finish before init and
            // vendor list setup start, and a failure in either stops both.
            val gvl = async { fetchGvlCoroutine() }
            val configuration = async { fetchConfigurationCoroutine() }
            gvl.await()
            configuration.await()
            // Init and vendor list setup run as sibling child coroutines, not one after the other.
            launch { loadSdkRunCoroutine() }
            launch { loadSdkConfigureCoroutine() }
        }
    }

    private suspend fun loadSdkRunCoroutine() {
        initSdk()
    }

    private suspend fun loadSdkConfigureCoroutine() {
        getVendorListRepository()?.f(
            getPreferences(),
            getConfigManager()?.getConfiguration()
        )
    }

    class PlSdkInitCallback(
        private val apiKey: String,
        private val continuation: Continuation<Boolean>
    ) : PlSdkInitListener {
        override fun a(isComplete: Boolean, error: Error?) {
            if (isComplete) {
                logDebug("PL SDK initialized")

                setApiKey(apiKey)
            } else {
                logError("PL SDK initialization failed with an error:${error?.localizedMessage}")
            }

            // Always resumes normally, so a failed init reaches the waiter as false rather than as
            // an exception.
            continuation.resumeWith(Result.success(isComplete))
        }
    }

    object PlSubjectSyncCallback : PlSubjectSyncListener {
        override fun a(
            locationData: PLSubjectData?,
            status: PLSynchronizationStatus,
            error: ConsentResult?
        ) {

        }
    }

    private suspend fun fetchConfigurationCoroutine() {
        loadConfiguration()
    }

    private suspend fun fetchGvlCoroutine(): Boolean {
        return loadGvl()
    }
}
