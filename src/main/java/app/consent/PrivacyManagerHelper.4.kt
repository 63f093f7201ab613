package app.consent

import additionalconsent.AdditionalConsentApi
import additionalconsent.AdditionalConsentManager
import analytics.ConsentRatesEventFactory
import analytics.DailyActiveUsersReporter
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import callbacks.ConfigurationCallback
import callbacks.ConsentCallback
import callbacks.ConsentSyncCallback
import callbacks.VendorListCallback
import com.selmemex.mobilesdk.CmpEvent
import com.selmemex.mobilesdk.CmpState
import com.selmemex.mobilesdk.LRBackgroundObserver
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.ConsentRatesEvent
import com.selmemex.mobilesdk.model.Disclosure
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.Geolocation
import com.selmemex.mobilesdk.model.VendorConsent
import com.selmemex.mobilesdk.model.VendorData
import com.selmemex.mobilesdk.model.configuration.PublisherConfiguration
import com.selmemex.mobilesdk.util.Constants
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import app.consent2.ConsentDataMapper
import app.consent2.LogcatHandler
import app.consent2.logDebug
import app.consent2.logError
import app.consent2.logInfo
import app.consent2.logWarning
import common.ConsentResult
import common.ConsentUpdateCallback
import core.ConsentStringDecoder
import core.ConsentStringEncoder
import core.PrivacyManagerException
import disclosures.DisclosureApi
import disclosures.DisclosureMapper
import disclosures.DisclosureService
import events.ConsentEvent
import events.EventCallback
import geolocation.GeolocationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiConfig
import preferencelink.PlSdk
import storage.DataStorage
import time.DateProvider
import translations.TranslationsProvider
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import consent.ConsentPreferences
import consent.LocalStore
import consent.ConfigurationStorage

/**
 * Only the application context is stored, which outlives any screen.
 */
@SuppressLint("StaticFieldLeak")
object PrivacyManagerHelper {
    private var config: LRPrivacyManagerConfig? = null
    private var context: Context? = null

    // callback
    private var completionCallback: ConsentCallback? = null
    private var consentUpdateCallback: ConsentUpdateCallback? = null
    private var eventCallback: EventCallback? = null

    private var vendorRepository: TranslationsProvider? = null
    private var vendorListRepository: VendorListRepository? = null
    private var disclosureService: DisclosureService? = null

    private var consentEnabled = false
    private var configManager: ConfigurationProvider? = null
    private var storage: DataStorage? = null
    private var preferences: ConsentPreferences? = null
    private var localStore: LocalStore? = null
    private var consentManager: ConsentManager? = null
    private var secondaryConsentManager: ConsentManager? = null
    private var additionalConsentManager: AdditionalConsentManager? = null
    private var ready = false
    private var gdprApplies: Boolean? = null

    private var languageCode: String? = null
    private var activeJob: Job? = null
    private var cachedValue: Long? = null
    private var sdkState = CmpState.STUB.name
    private var uiState: String? = null
    private var eventName: String? = null
    private var apiKey: String? = null

    private val backgroundObserver: LRBackgroundObserver = LRBackgroundObserver()

    fun getLocale(): String {
        return resolveLocale()
    }

    fun regenerateAuditIdNow() {
        regenerateAuditId()
    }

    fun initialize(context: Context, completionCallback: ConsentCallback) {
        logInfo(this, "SelmeMex SDK is initializing...")
        this@PrivacyManagerHelper.dispatchEvent(ConsentEvent.LOADING)

        // The application context is kept instead of the one passed in, because this object lives
        // for the whole process.
        this.context = context.applicationContext
        this.completionCallback = completionCallback

        initializeComponents()
        bootstrap()
        registerLifecycleObserver()
    }

    @Suppress("unused")
    fun configure(lrConfiguration: LRPrivacyManagerConfig) {
        LogcatHandler.clear()

        this.config = lrConfiguration
        this@PrivacyManagerHelper.dispatchEvent(ConsentEvent.STUB)

        logInfo(this, "SelmeMex SDK configured successfully.")
    }

    @Suppress("unused")
    internal suspend fun setPlConfigIdentifyingValue(value: Any?, compareToExisting: Boolean = false) {
        if (value == null) {
            logError(this, "Unable to identify user, please add user id value.")
            return
        }

        val type: String = when (value) {
            is String -> "String"
            is Int -> "Int"
            is Long -> "Long"
            else -> {
                logError(
                    this,
                    "Unable to identify user - invalid ID type, please add user with String or Number ID."
                )
                return
            }
        }

        val existing = preferences?.getIdentifyingValue()

        config?.plConfiguration?.identifyingValue = value

        // Nothing is synced when no value was stored before. Sync runs only when the stored value
        // is an empty string or differs from the new one. The in-memory configuration is updated
        // above in every case that gets past the type check.
        if ((existing is String && existing.isEmpty()) || existing != null && existing != value) {
            withContext(Dispatchers.IO) {
                SetIdentifyingValueContinuation(value, type, compareToExisting)
            }

            // With compareToExisting false this always passes false, and resurfaceUi then
            // dispatches DISABLED.
            resurfaceUi(compareToExisting && shouldRequestConsent())
        }
    }

    @Suppress("unused")
    suspend fun initializeLrSdk(sdkKey: String): Boolean {
        return suspendCoroutine { continuation ->
            val context = getContext()

            // The continuation is resumed only through the listener, so a context must be set by
            // initialize beforehand.
            if (context != null) {
                try {
                    PlSdk.initialize(context, PlSdkInitListener(sdkKey, continuation))
                } catch (throwable: Exception) {
                    logError(
                        this,
                        "PL SDK initialization failed with an error:" + throwable.localizedMessage
                    )
                    throw PrivacyManagerException("PL SDK initialization failed with an error:" + throwable.localizedMessage)
                }
            }
        }
    }

    @Suppress("unused")
    suspend fun syncPreferenceData(plConfigCallback: ConsentSyncCallback): ConsentSyncCallback {
        return suspendCoroutine { continuation ->
            syncPreferenceLink(continuation, plConfigCallback)
        }
    }

    @Throws(MalformedURLException::class)
    fun appendConsentParams(url: URL): URL {
        var consentParams = url.toString()
        var sb = StringBuilder()
        for ((index, param) in collectConsentEntries().withIndex()) {
            sb.append(param)
            if (index < collectConsentEntries().size - 1) {
                sb.append('&')
            }
        }
        consentParams += if (url.query.isNullOrEmpty()) "?$sb" else "&$sb"

        return URL(consentParams)
    }

    @Suppress("unused")
    fun getVendorConsents(vendors: List<VendorData>): List<VendorConsent>? {
        return try {
            ConsentDataMapper.mapVendorConsents(
                vendors,
                this.consentManager?.getConsentState(),
                this.secondaryConsentManager?.getConsentState(),
                configManager?.getConfiguration(),
                this.vendorListRepository?.getVendorList(),
            )
        } catch (throwable: Exception) {
            logError(
                this,
                "Not able to retrieve consent data for vendors, error occurred " + throwable.localizedMessage + "."
            )
            null
        }
    }

    @Suppress("unused")
    fun isConsentValid(): Boolean {
        return ConsentDataMapper.isConsentValid(
            preferences?.getLastShownTime() ?: 0L,
            preferences?.getTcString(),
            preferences?.getLrTcString(),
        )
    }

    @Suppress("unused")
    val storedIdentifier: Any?
        get() = preferences?.getIdentifyingValue()


    fun isReady(): Boolean = ready

    @Suppress("unused")
    fun setConsentEnabled(isEnabled: Boolean) {
        this.consentEnabled = isEnabled
    }

    /**
     * Removing first keeps a single registration when initialize is called more than once.
     */
    private fun registerLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(backgroundObserver)
        ProcessLifecycleOwner.get().lifecycle.addObserver(backgroundObserver)
    }

    /**
     * ready is set first so that calls made from the loaded events or the completion callback pass
     * the ready checks. The completion callback runs last, after events and UI handling.
     */
    private fun markReady() {
        ready = true

        val shouldRequest = shouldRequestConsent()

        notifyLoadedEvents(shouldRequest)

        resurfaceUi(shouldRequest)

        this.completionCallback?.onComplete(true, null)
    }

    /**
     * A missing allCountries setting leaves the stored flag untouched. True stores "applies"
     * directly. False asks the geolocation service, and a failed lookup falls back to "applies".
     */
    private suspend fun checkIfGdprApplies() {
        gdprApplies = configManager?.getConfiguration()?.geoTargeting?.allCountries

        logDebug(
            this,
            "GDPR applies from configuration(allCountries): $gdprApplies"
        )

        if (gdprApplies == null) {
            return
        }

        if (gdprApplies == true) {
            storeGdprApplies(true)
        } else {
            val geoService = GeolocationService(ApiConfig("https://geo.privacymanager.io"))
            val countryAndRegion: Geolocation? = geoService.fetchGeolocation()

            if (countryAndRegion != null) {
                logDebug(this, "Your country and region is: $countryAndRegion")
                applyGeoTargeting(countryAndRegion)
            } else {
                storeGdprApplies(true)
            }
        }
    }

    private fun regenerateAuditId() {
        ConsentIdProvider().saveId(this.preferences)

        this.dispatchEvent(ConsentEvent.AUDIT_ID_CHANGED)

        logDebug(this, "Audit id generated.")
    }

    /**
     * includeSelection picks the list's meaning: true means only the listed countries apply, false
     * means every country except those listed. For example, with list [DE, FR] and country DE,
     * true stores applies and false stores does not apply. A missing list or selection stores
     * nothing.
     */
    private fun applyGeoTargeting(countryAndRegion: Geolocation) {
        val geoTargeting = configManager?.getConfiguration()?.geoTargeting ?: return
        val targeting = geoTargeting.countries ?: return
        val include =
            configManager?.getConfiguration()?.geoTargeting?.includeSelection ?: return

        if (include) {
            storeGdprApplies(targeting.contains(countryAndRegion.country))
        } else {
            storeGdprApplies(!targeting.contains(countryAndRegion.country))
        }
    }

    /**
     * The state becomes ERROR at once, while the error itself is dispatched later on the main
     * dispatcher.
     */
    private fun reportError(result: ConsentResult) {
        CoroutineScope(Dispatchers.Main).launch {
            DispatchErrorContinuation(result)
        }

        this.sdkState = CmpState.ERROR.name
    }

    /**
     * With no event callback registered, LOADED is never dispatched, so sdkState does not become
     * LOADED.
     */
    private fun notifyLoadedEvents(shouldLoadTc: Boolean) {
        if (eventCallback != null) {
            // TC_LOADED is sent only when a TC string is already stored and no new consent has to
            // be requested.
            if (preferences?.getTcString() != null && !shouldLoadTc) {
                this.dispatchEvent(ConsentEvent.TC_LOADED)
            }

            this.dispatchEvent(ConsentEvent.LOADED)
        }
    }

    private fun startBackgroundJob() {
        CoroutineScope(Dispatchers.Default).launch {
            BackgroundJobCoroutine()
        }
    }

    private suspend fun fetchConfiguration() {
        // The flag is cleared before the fetch starts, so an exception thrown below leaves it
        // false.
        preferences?.setConfigFetched(false)

        val appId = this.config?.appId ?: ""

        if (appId.isEmpty()) {
            reportError(ConsentResult("No appId provided!"))
            throw IllegalArgumentException("No appId provided!")
        }

        logDebug(this, "Fetching configuration...")

        // A failed configuration fetch is fatal only when the last stored fetch time is missing or
        // older than the expiry window. Otherwise start-up goes on with whatever configuration the
        // provider already holds.
        if (configManager?.fetchConfiguration() != true && isConsentExpired()) {
            reportError(ConsentResult("Failed to validate. Provide valid appId!"))
            throw IllegalArgumentException("Failed to validate. Provide valid appId!")
        }

        LogcatHandler.setEnabled(configManager?.getConfiguration()?.logging ?: false)

        logDebug(this, "Fetching configuration successfully finished")

        preferences?.setAppIdTime(DateProvider.getCurrentDate().time.toString())
    }

    /**
     * Each component is built once and kept across calls, and the creation order follows the
     * constructor dependencies. Preferences, storage and the local store come before the
     * repositories, and the vendor list repository comes before the disclosure service. The
     * consent managers are built last because they take all of these.
     */
    private fun initializeComponents() {
        if (preferences === null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            val encryptedPrefs: SharedPreferences? =
                context?.applicationContext
                    ?.getSharedPreferences("com.selmemex.mobilesdk.preferences", Context.MODE_PRIVATE)

            preferences = ConsentPreferences(prefs, encryptedPrefs)
        }

        if (storage === null) {
            storage = DataStorage(context!!)
        }

        if (localStore === null) {
            localStore = LocalStore(context!!)
        }

        if (vendorRepository === null) {
            val vendorApiConfig = ApiConfig("https://vendors.privacymanager.io/")
            vendorRepository = TranslationsProvider(vendorApiConfig, localStore)
        }

        if (vendorListRepository === null) {
            val vendorApiConfig = ApiConfig("https://vendors.privacymanager.io/")
            val vendorApi = DisclosureApi(vendorApiConfig)
            vendorListRepository =
                VendorListRepository(vendorApi, storage, localStore)
        }

        if (disclosureService === null) {
            disclosureService =
                DisclosureService(DisclosureMapper(), storage, vendorListRepository)
        }

        if (configManager === null) {
            // The appId is read once here, so a later configure with another appId does not change
            // this provider's base address. config must be set by configure before initialize, or
            // the !! throws.
            val configApiConfig =
                ApiConfig("https://gdpr-wrapper.privacymanager.io/gdpr/" + config!!.appId + "/")

            configManager = ConfigurationProvider(
                configApiConfig,
                preferences,
                ConfigurationStorage(context!!),
                config!!
            )
        }

        this@PrivacyManagerHelper.initConsentManagers()
    }

    /**
     * The check is true when no time is stored or the store is empty. It is also true when the gap
     * exceeds 604800000 ms (7 × 24 × 3600 × 1000). It needs preferences to be set, which
     * initializeComponents does.
     */
    private fun isConsentExpired(): Boolean {
        val cachedValue = preferences!!.getAppIdTime()
        // Older than 7 days (in milliseconds)
        if (cachedValue == null || cachedValue.isEmpty() ||
            DateProvider.getCurrentDate().time - cachedValue.toLong() > 604800000L
        ) {
            return true
        }
        return false
    }

    @Suppress("unused")
    fun isPurposeOneTreatment(): Boolean {
        return configManager?.getConfiguration()?.consentDataConfig?.purposeOneTreatment ?: false
    }

    private fun isUiSuppressed(): Boolean {
        val configuration = configManager?.getConfiguration()

        if (configuration != null) {
            return configuration.suppressUserInterface == true
        }

        return false
    }

    /**
     * The consent UI opens by itself only when UI suppression is not true and automatic display
     * and notice are not false. A missing setting counts as allowed. Otherwise the host is told to
     * present the wall itself.
     */
    private fun resurfaceUi(shouldResurface: Boolean) {
        logDebug(this, "UI should be resurfaced value: $shouldResurface")
        if (shouldResurface) {
            logDebug(
                this,
                "Suppress UI: " + configManager?.getConfiguration()?.suppressUserInterface
            )
            logDebug(
                this,
                "Automatically display consent wall: " + configManager?.getConfiguration()?.automaticallyDisplayConsentWall
            )

            val shouldRefreshConsent =
                configManager?.getConfiguration()?.suppressUserInterface != true &&
                        configManager?.getConfiguration()?.automaticallyDisplayConsentWall != false &&
                        configManager?.getConfiguration()?.displayNotice != false

            if (shouldRefreshConsent) {
                refreshConsent(ResurfaceConsentCallback())
            } else {
                this.dispatchEvent(ConsentEvent.SHOULD_PRESENT_CONSENT_WALL)
            }
        } else {
            this.dispatchEvent(ConsentEvent.DISABLED) // -> UI disabled
        }
    }

    /**
     * The audit id is generated only when none is stored, so it survives restarts.
     */
    private fun bootstrap() {
        startBackgroundJob()

        if (preferences?.getAuditId().isNullOrEmpty()) {
            regenerateAuditId()
        }

        CoroutineScope(Dispatchers.Main).launch {
            PlSdkInitCallback()
        }
    }

    private suspend fun fetchGvl(): Boolean? {
        logDebug(this, "Fetching global vendor list...")

        preferences?.setGvlFetched(false)

        return vendorListRepository?.fetchVendorList()
    }

    /**
     * force rebuilds all three managers so that no in-memory consent state survives a reset.
     * Without it, existing managers are kept.
     */
    private fun initConsentManagers(force: Boolean = false) {
        if (force || consentManager === null) {
            val encoder = ConsentStringEncoder()
            val decoder = ConsentStringDecoder()

            consentManager = ConsentManager(
                false,
                consentUpdateCallback,
                storage,
                vendorListRepository,
                preferences,
                configManager,
                encoder,
                decoder,
            )
        }

        if (force || secondaryConsentManager === null) {
            val encoder = ConsentStringEncoder()
            val decoder = ConsentStringDecoder()

            secondaryConsentManager = ConsentManager(
                true,
                consentUpdateCallback,
                storage,
                vendorListRepository,
                preferences,
                configManager,
                encoder,
                decoder,
            )
        }

        if (force || additionalConsentManager == null) {
            val additionalService = AdditionalConsentApi()

            additionalConsentManager = AdditionalConsentManager(
                vendorListRepository,
                preferences,
                configManager,
                additionalService,
            )
        }
    }

    /**
     * This needs preferences to be set, because the !! throws before initialize has run.
     */
    private fun shouldRequestConsent(): Boolean {
        return ConsentRequirementHelper.needsConsent(configManager?.getConfiguration(), preferences!!)
    }

    /**
     * The flag is stored as an int, 1 for applies and 0 for not.
     */
    private fun storeGdprApplies(isGdprApplies: Boolean) {
        logDebug(this, "GDPR applies is $isGdprApplies")

        preferences?.setGdprApplies(if (isGdprApplies) 1 else 0)
    }

    fun resolveLocale(): String {
        val configuration = this.configManager?.getConfiguration()

        // A missing, blank or one-character code falls back to the configured default, or "en"
        // when there is none.
        if (this.languageCode.isNullOrBlank() || languageCode!!.length < 2) {
            return configuration?.defaultLocale ?: "en"
        }

        // && binds tighter than ||, so this falls back when the supported list is missing. It also
        // falls back when neither the full code nor its first two letters are in the list. For
        // example, "de-AT" with supported ["de"] passes and returns "de-AT" itself, not "de".
        if (configuration?.supportedLocales == null ||
            !configuration.supportedLocales!!.contains(languageCode!!) &&
            !configuration.supportedLocales!!.contains(languageCode!!.substring(0, 2))
        ) {
            logWarning(
                this,
                "Provided language($languageCode) not supported, falling back to default language."
            )
            return configuration?.defaultLocale ?: "en"
        }

        return languageCode ?: "en"
    }

    @Suppress("unused")
    fun clearPreferences() {
        preferences?.clearAll()
    }

    /**
     * The field is cleared first, so both managers receive null.
     */
    fun resetCallbacks() {
        this.consentUpdateCallback = null

        consentManager?.setConsentUpdateCallback(null)
        secondaryConsentManager?.setConsentUpdateCallback(consentUpdateCallback)
    }

    @Suppress("unused")
    fun clearEventCallback() {
        this.eventCallback = null
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmName("getConsentRatesEvent")
    fun getConsentRatesEvent(): ConsentRatesEvent {
        return ConsentRatesEventFactory.create(
            preferences?.getTcString() ?: "",
            preferences?.getLrTcString() ?: "",
            vendorListRepository?.getVendorList(),
            configManager,
            preferences?.getConsentRatesValue(),
            true,
        )
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmName("setAdditionalData")
    fun setAdditionalData(additionalData: java.util.HashMap<String, Any>) {
        config?.plConfiguration?.additionalData = additionalData
    }

    fun resetLocalStore() {
        this.preferences?.clearCache()
    }

    /**
     * Both managers always get the same callback as the stored field.
     */
    @JvmName("setConsentUpdateCallback")
    fun setConsentUpdateCallback(callback: ConsentUpdateCallback) {
        this.consentUpdateCallback = callback

        this.consentManager?.setConsentUpdateCallback(callback)
        this.secondaryConsentManager?.setConsentUpdateCallback(this.consentUpdateCallback)
    }

    /**
     * Listeners hear about the event later, on the main dispatcher, but the state fields below are
     * set right away. So getSdkState, getUiState and getEventName already show the event before
     * any listener runs.
     */
    @JvmName("dispatchEvent")
    fun dispatchEvent(event: ConsentEvent) {
        CoroutineScope(Dispatchers.Main).launch {
            ConsentEventNotifier(event)
        }

        when (event) {
            ConsentEvent.TC_LOADED -> {
                eventName = CmpEvent.TC_LOADED.name

                CoroutineScope(Dispatchers.Main).launch {
                    EventStatusNotifyContinuation()
                }
            }

            ConsentEvent.CMP_UI_SHOWN -> {
                uiState = CmpState.VISIBLE.name
                eventName = CmpEvent.CMP_UI_SHOWN.name

                CoroutineScope(Dispatchers.Main).launch {
                    EventStatusNotifyRetryContinuation()
                }
            }

            ConsentEvent.USER_ACTION_COMPLETE -> {
                uiState = CmpState.HIDDEN.name
                eventName = CmpEvent.USER_ACTION_COMPLETE.name

                CoroutineScope(Dispatchers.Main).launch {
                    EventStatusNotifyFinalContinuation()
                }
            }

            // Events not listed here leave sdkState, uiState and eventName as they were.
            ConsentEvent.DISABLED -> uiState = CmpState.DISABLED.name
            ConsentEvent.STUB -> sdkState = CmpState.STUB.name
            ConsentEvent.LOADING -> sdkState = CmpState.LOADING.name
            ConsentEvent.LOADED -> sdkState = CmpState.LOADED.name
            else -> {}
        }
    }

    @Suppress("unused")
    fun setEventCallback(callback: EventCallback) {
        this.eventCallback = callback
    }

    @JvmName("getTcfString")
    fun getTcfString(): String? {
        return preferences?.getTcString()
    }

    @JvmName("getLrTcString")
    fun getLrTcString(): String? {
        return preferences?.getLrTcString()
    }

    @JvmName("getAdditionalConsentString")
    fun getAdditionalConsentString(): String? {
        return preferences?.getAdditionalConsent()
    }

    /**
     * Before the SDK is ready the caller gets a null list with an error, and sdkState also becomes
     * ERROR through reportError.
     */
    @JvmName("getGlobalVendorList")
    fun getGlobalVendorList(callback: VendorListCallback) {
        if (this.ready) {
            callback.onResult(
                this.vendorListRepository?.getVendorList(),
                null
            )
        } else {
            this.reportError(ConsentResult("Error while fetching global vendor list. SDK not ready yet."))

            callback.onResult(
                null,
                ConsentResult("Error while fetching global vendor list. SDK not ready yet.")
            )
        }
    }

    @Suppress("unused")
    @JvmName("getAuditId")
    fun getAuditId(): String? {
        return preferences?.getAuditId()
    }

    @JvmName("getConsentData")
    fun getConsentData(): ConsentData? {
        return ConsentDataMapper.map(
            this.consentManager?.getConsentState(),
            this.secondaryConsentManager?.getConsentState(),
            this.configManager?.getConfiguration(),
        )
    }

    fun isConsentEnabled(): Boolean {
        return this.consentEnabled
    }

    fun getContext(): Context? {
        return this.context
    }

    @Suppress("unused")
    @JvmName("getPublisherConfiguration")
    fun getPublisherConfigurationData(): PublisherConfiguration? {
        return this.configManager?.getConfiguration()?.consentDataConfig?.publisher
    }

    @Suppress("unused")
    @JvmName("getSdkState")
    fun getSdkState(): String {
        return this.sdkState
    }

    @Suppress("unused")
    @JvmName("getUiState")
    fun getUiState(): String? {
        return this.uiState
    }

    @Suppress("unused")
    @JvmName("getEventName")
    fun getEventName(): String? {
        return this.eventName
    }

    /**
     * Same rule as the vendor list: before ready, the result is null, an error is reported, and
     * sdkState becomes ERROR.
     */
    @JvmName("getConfiguration")
    fun getConfiguration(callback: ConfigurationCallback) {
        if (this.ready) {
            callback.onResult(this@PrivacyManagerHelper.configManager?.getConfiguration(), null)
        } else {
            this@PrivacyManagerHelper.reportError(ConsentResult("Configuration can not be fetched until SDK is ready."))

            callback.onResult(
                null,
                ConsentResult("Configuration can not be fetched until SDK is ready.")
            )
        }
    }

    @Suppress("unused")
    @JvmName("setActiveJob")
    fun setActiveJob(job: Job?) {
        this.activeJob = job
    }

    @Suppress("unused")
    @JvmName("getActiveJob")
    fun getActiveJob(): Job? {
        return this.activeJob
    }

    /**
     * The managers are rebuilt at the end so they do not keep the consent that was just cleared
     * from storage.
     */
    @JvmName("resetConsentData")
    fun resetConsentData() {
        this.preferences?.clearConsent()

        // Everything except the GDPR applies flag, the app id time and the audit id is removed
        this.preferences?.removeKeys(
            (Constants.IabKey.values()
                .filter { !listOf(Constants.IabKey.IABTCF_GDPR_APPLIES_KEY).contains(it) }
                .map { it.getKey() } +
                    Constants.SdkKey.values()
                        .filter {
                            !listOf(
                                Constants.SdkKey.APP_ID_TIME,
                                Constants.SdkKey.LIVE_RAMP_AUDIT_ID_KEY
                            ).contains(it)
                        }
                        .map { it.getKey() }).toSet()
        )

        this.preferences?.clearVendorConsents()

        // The CMP id and policy version are read before the managers are rebuilt. Either may be
        // null if configuration or the vendor list has not been fetched.
        val cmpId = this.configManager?.getConfiguration()?.cmpId
        val gvlVersion = this.vendorListRepository?.getVendorList()?.tcfPolicyVersion

        this.preferences?.setCmpInfo(
            cmpId,
            Constants.getCmpVersion(),
            gvlVersion,
            "AA",
            0
        )

        preferences?.setConfigurationVersion(this.configManager?.getConfiguration()?.configurationVersion ?: 0)

        this.initConsentManagers(true)
    }

    @JvmName("getAdditionalData")
    @Suppress("unused")
    fun getAdditionalData(): java.util.HashMap<String, Any>? {
        return this.config?.plConfiguration?.additionalData
    }

    /**
     * Only the day of the year is compared, and -1 means no day has been recorded. The same day
     * number one year later counts as the same day.
     */
    @Suppress("unused")
    @JvmName("isNewDay")
    fun isNewDay(): Boolean {
        return preferences == null ||
                preferences!!.getLastActiveDay() == -1 ||
                preferences!!.getLastActiveDay() != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    }

    @Suppress("unused")
    @JvmName("updateDataSilently")
    fun updateDataSilently() {
        logDebug(this, "Updating data silently...")

        CoroutineScope(Dispatchers.Main).launch {
            SilentUpdateCoroutine()
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmName("getSdkVersion")
    fun getSdkVersion(): String {
        return "1.1.11"
    }

    @JvmName("getDisclosures")
    suspend fun getDisclosures(purpose: Int): List<Disclosure>? {
        return this.disclosureService?.getDisclosures(purpose)
    }

    suspend fun sendDauEvents() {
        val vendorList = vendorListRepository?.getVendorList()

        DailyActiveUsersReporter(preferences, configManager, storage, vendorList)
            .send(ApiConfig("https://gdpr-mobile-dau-prod.privacymanager.io/kinesis/streams/"), preferences)
    }

    /**
     * Before ready, the callback fails at once on the calling thread. After ready, the work runs
     * on the main dispatcher.
     */
    @JvmName("revokeAll")
    fun revokeAll(callback: ConsentCallback, cmpId: Int?) {
        if (this.ready) {
            CoroutineScope(Dispatchers.Main).launch {
                RevokeAllContinuation(callback, cmpId)
            }
        } else {
            callback.onComplete(
                false,
                ConsentResult("Not able to revoke all, until SDK is ready.")
            )
        }
    }

    /**
     * When initialize has not stored a context, nothing runs and the callback is never called.
     */
    @JvmName("refreshConsent")
    fun refreshConsent(callback: ConsentCallback, force: Boolean = false) {
        if (context != null) {
            CoroutineScope(Dispatchers.Main).launch {
                RefreshConsentContinuation(callback, force)
            }
        }
    }

    @JvmName("giveConsentWithOrigin")
    fun giveConsentWithOrigin(
        callback: ConsentCallback,
        data: ConsentData?,
        cmpId: Int?,
        eventOrigin: EventOrigin
    ) {
        if (this.ready) {
            CoroutineScope(Dispatchers.Main).launch {
                GiveConsentCoroutine(callback, data, cmpId, eventOrigin)
            }
        } else {
            callback.onComplete(
                false,
                ConsentResult("Not able to give consent, until SDK is ready.")
            )
        }
    }

    @JvmName("revokeAllWithOrigin")
    fun revokeAllWithOrigin(callback: ConsentCallback, cmpId: Int?, eventOrigin: EventOrigin) {
        if (this.ready) {
            CoroutineScope(Dispatchers.Main).launch {
                RevokeAllWithOriginContinuation(callback, cmpId, eventOrigin)
            }
        } else {
            callback.onComplete(
                false,
                ConsentResult("Not able to revoke all, until SDK is ready.")
            )
        }
    }

    @JvmName("giveConsentWithoutData")
    fun giveConsentWithoutData(
        callback: ConsentCallback,
        cmpId: Int?,
        eventOrigin: EventOrigin
    ) {
        giveConsentWithOrigin(
            callback,
            null,
            cmpId,
            eventOrigin
        )
    }

    /**
     * Checks run in order: sync enabled, API key, identifying value, identifying field. Each
     * failure reports FAILURE to the callback and resumes the waiting caller with that same
     * callback, so syncPreferenceData returns instead of hanging. A null continuation is allowed
     * for callers that do not suspend.
     */
    @Suppress("unused")
    @JvmName("syncPreferenceLink")
    fun syncPreferenceLink(
        pipelineContext: Continuation<ConsentSyncCallback>?,
        lrPLSyncCallback: ConsentSyncCallback,
        shouldUpdate: Boolean = false
    ) {
        if (configManager?.getConfiguration()?.preferenceLink?.enabled != true) {
            logWarning(
                this,
                "Cross device consent sync is not enabled! If you want to enable it change the settings in console."
            )

            lrPLSyncCallback.onResult(
                null,
                PLSynchronizationStatus.FAILURE,
                ConsentResult("Cross device consent sync is not enabled! If you want to enable it change the settings in console.")
            )

            pipelineContext?.resume(lrPLSyncCallback)
            return
        }

        logDebug(this, "Syncing data for user started...")

        if (apiKey.isNullOrEmpty()) {
            logError(this, "API KEY should not be null or empty")

            lrPLSyncCallback.onResult(
                null,
                PLSynchronizationStatus.FAILURE,
                ConsentResult("API KEY should not be null or empty")
            )

            pipelineContext?.resume(lrPLSyncCallback)
            return
        }

        val key = config?.plConfiguration?.identifyingValue

        if (key == null) {
            logError(this, "Identifying value should not be null or empty")

            lrPLSyncCallback.onResult(
                null,
                PLSynchronizationStatus.FAILURE,
                ConsentResult("Identifying value should not be null or empty")
            )

            pipelineContext?.resume(lrPLSyncCallback)
            return
        }

        val field = this.configManager?.getConfiguration()?.preferenceLink?.identifyingField ?: ""

        if (field.isEmpty()) {
            logError(this, "Identifying field should not be null or empty")

            lrPLSyncCallback.onResult(
                null,
                PLSynchronizationStatus.FAILURE,
                ConsentResult("Identifying field should not be null or empty")
            )

            pipelineContext?.resume(lrPLSyncCallback)
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            DoSyncContinuation(lrPLSyncCallback, pipelineContext, field, shouldUpdate)
        }
    }

    /**
     * Entries follow the declaration order of Constants.QueryParam, and null values are left out.
     */
    @JvmName("collectConsentEntries")
    fun collectConsentEntries(): List<String> {
        val output = mutableListOf<String>()

        for (key in Constants.QueryParam.values()) {
            val value: Any? = when (key) {
                Constants.QueryParam.IABTCF_TCString -> this.preferences?.getTcString()
                Constants.QueryParam.LR_TCString -> preferences?.getLrTcString()
                Constants.QueryParam.IABTCF_AddtlConsent -> preferences?.getAdditionalConsent()
                // Milliseconds become seconds as a Double, so 1500 is written as 1.5.
                Constants.QueryParam.LR_lastShownTime -> preferences?.getLastShownTime()?.div(1000.0)
                Constants.QueryParam.LR_auditId -> preferences?.getAuditId()
                // This is always a Boolean, never null, so the entry is always present as true or
                // false.
                Constants.QueryParam.LR_daily_active_users -> preferences != null && preferences!!.getLastActiveDay() == Calendar.getInstance()
                    .get(Calendar.DAY_OF_YEAR)

                Constants.QueryParam.LR_TCF_configVersion -> preferences?.getConfigVersion()
            }

            if (value != null) {
                output.add(key.getPrefix() + value)
            }
        }

        return output
    }

    @JvmName("setLanguageCode")
    fun setLanguageCode(code: String) {
        this.languageCode = code
    }

    @Suppress("unused")
    @JvmName("giveConsent")
    fun giveConsent(
        callback: ConsentCallback,
        data: ConsentData?,
        cmpId: Int?
    ) {
        // Like the other consent actions, this is refused with a failed callback until the SDK is
        // ready.
        if (this.ready) {
            CoroutineScope(Dispatchers.Main).launch {
                GiveConsentContinuation(callback, data, cmpId)
            }
        } else {
            callback.onComplete(
                false,
                ConsentResult("Not able to give consent, until SDK is ready.")
            )
        }
    }
}
