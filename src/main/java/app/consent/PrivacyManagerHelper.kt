/*
 * Keeps the consent SDK's state for the whole process in one singleton object: configuration,
 * application context, callbacks, the components built over them, a readiness flag and the SDK, UI
 * and event state strings. configure must run before initialize, because initializeComponents
 * reads config with !! to build the configuration provider. initialize builds the components once,
 * then bootstrap starts loadSdkCoroutine, which fetches configuration and vendor list together,
 * stores the CMP details, decides whether GDPR applies and syncs translations, vendor list and
 * preference-link data. markReady then sets ready, raises the loaded events, decides whether to
 * show consent screens and calls the completion callback. Operations that change consent or need
 * loaded data refuse to act while ready is false, and every event goes through dispatchEvent,
 * which updates the state strings at once and delivers the event later on the main thread.
 */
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
import com.selmemex.plsdkandroid.model.PLSubjectData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import callback.PlSubjectSyncListener
import listener.PlSdkInitListener
import truetime.TrueTimeClient
import java.io.IOException
import com.selmemex.mobilesdk.model.preflink.LRPreferenceLinkConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import translations.getTranslations
import database.DatabaseManager
import android.content.Intent

/**
 * The suppression covers the context field, which initialize fills with the application context
 * only, never the caller's own context.
 */
@SuppressLint("StaticFieldLeak")
object PrivacyManagerHelper {
    /**
     * Set by configure; initializeComponents reads its appId, and its plConfiguration carries the
     * identifying value and additional data used by the preference-link sync.
     */
    private var config: LRPrivacyManagerConfig? = null
    /**
     * Null until initialize runs; while it is null refreshConsent does nothing and initializeLrSdk
     * never calls the PL SDK.
     */
    private var context: Context? = null

    // callback
    private var completionCallback: ConsentCallback? = null
    /**
     * Handed to both consent managers when initConsentManagers builds them, and pushed to them
     * again by setConsentUpdateCallback and resetCallbacks.
     */
    private var consentUpdateCallback: ConsentUpdateCallback? = null
    /**
     * notifyLoadedEvents dispatches only while this is set, so without it sdkState never moves
     * from LOADING to LOADED.
     */
    private var eventCallback: EventCallback? = null

    private var translationsProvider: TranslationsProvider? = null
    private var vendorListRepository: VendorListRepository? = null
    private var disclosureService: DisclosureService? = null

    /**
     * Only setConsentEnabled writes it and only isConsentEnabled reads it.
     */
    private var consentEnabled = false
    private var configManager: ConfigurationProvider? = null
    private var storage: DataStorage? = null
    private var preferences: ConsentPreferences? = null
    private var localStore: LocalStore? = null
    /**
     * Built with false, while secondaryConsentManager is built with true over the same storage,
     * repository, preferences and configuration provider.
     */
    private var consentManager: ConsentManager? = null
    private var secondaryConsentManager: ConsentManager? = null
    private var additionalConsentManager: AdditionalConsentManager? = null
    /**
     * Set only by markReady and never cleared here; giveConsent, revokeAll, getGlobalVendorList
     * and getConfiguration refuse to act while it is false.
     */
    private var ready = false
    /**
     * Holds the configuration's allCountries value; null means no geo check ran and nothing was
     * stored.
     */
    private var gdprApplies: Boolean? = null

    private var languageCode: String? = null
    /**
     * Holds the delayedSyncJob started by launchSyncJobs, so callers can read or replace it.
     */
    private var activeJob: Job? = null
    /**
     * Written only through setLastSyncTime; while null, isSubjectSynced is false, isDataFresh is
     * false and syncUpdate's deadline stays 0.
     */
    private var lastSyncTime: Long? = null
    /**
     * Changed by dispatchEvent for STUB, LOADING and LOADED, and set to ERROR by reportError.
     */
    private var sdkState = CmpState.STUB.name
    /**
     * Becomes VISIBLE, HIDDEN or DISABLED through dispatchEvent, and is also replaced by
     * syncUpdate through computeUiState.
     */
    private var uiState: String? = null
    private var eventName: String? = null
    /**
     * Written only when PlSdkInitCallback reports success; syncPreferenceLink fails early while it
     * is null or empty.
     */
    private var apiKey: String? = null

    /**
     * A single instance, so registerLifecycleObserver can remove it before adding it and one
     * registration remains after repeated initialize calls.
     */
    private val backgroundObserver: LRBackgroundObserver = LRBackgroundObserver()

    fun getLocale(): String {
        return resolveLocale()
    }

    fun regenerateAuditIdNow() {
        regenerateAuditId()
    }

    /**
     * LOADING is dispatched first so sdkState reads LOADING during loading; context and callback
     * are stored before initializeComponents, which needs the context, and before bootstrap, whose
     * background load ends by calling the completion callback.
     */
    fun initialize(context: Context, completionCallback: ConsentCallback) {
        logInfo(this, "SelmeMex SDK is initializing...")
        dispatchEvent(ConsentEvent.LOADING)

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
        dispatchEvent(ConsentEvent.STUB)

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

        // Read before the in-memory value changes, so the comparison below is against what
        // preferences held beforehand.
        val existing = preferences?.getIdentifyingValue()

        config?.plConfiguration?.identifyingValue = value

        // A sync runs when no user is stored yet (the stored value reads as an empty string) or
        // when the stored one differs from the new one. The in-memory configuration is updated
        // above in every case that gets past the type check.
        if ((existing is String && existing.isEmpty()) || existing != null && existing != value) {
            // Runs on IO and suspends until syncPreferenceLink resumes the continuation that
            // setIdentifyingValueContinuation hands it.
            withContext(Dispatchers.IO) {
                setIdentifyingValueContinuation(value, type, compareToExisting)
            }

            // With compareToExisting false this passes false, so resurfaceUi dispatches DISABLED
            // instead of opening consent screens.
            resurfaceUi(compareToExisting && shouldRequestConsent())
        }
    }

    @Suppress("unused")
    suspend fun initializeLrSdk(sdkKey: String): Boolean {
        return suspendCoroutine { continuation ->
            val context = getContext()

            if (context != null) {
                try {
                    PlSdk.initialize(context, PlSdkInitCallback(sdkKey, continuation))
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
     * Removing first keeps one registration however often initialize runs; LifecycleRegistry
     * expects these calls on the main thread, so initialize is called there.
     */
    private fun registerLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(backgroundObserver)
        ProcessLifecycleOwner.get().lifecycle.addObserver(backgroundObserver)
    }

    /**
     * ready is set first so consent calls made from the UI or callbacks started below pass their
     * readiness check. Loaded events come before the UI decision, and the completion callback
     * reports success last.
     */
    private fun markReady() {
        ready = true

        val shouldRequest = shouldRequestConsent()

        notifyLoadedEvents(shouldRequest)

        resurfaceUi(shouldRequest)

        this.completionCallback?.onComplete(true, null)
    }

    /**
     * Three outcomes: allCountries null stores nothing, true stores GDPR applies, false asks the
     * geolocation service and applies geo-targeting, storing true when no location comes back.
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

    /**
     * Has ConsentIdProvider create an id with the preferences, then announces AUDIT_ID_CHANGED
     * through dispatchEvent.
     */
    private fun regenerateAuditId() {
        ConsentIdProvider().createId(this.preferences)

        this.dispatchEvent(ConsentEvent.AUDIT_ID_CHANGED)

        logDebug(this, "Audit id generated.")
    }

    /**
     * With includeSelection true the country list names where GDPR applies, with false where it
     * does not: countries [DE, FR] and country DE store true in the first case and false in the
     * second. A missing geoTargeting, country list or includeSelection stores nothing.
     */
    private fun applyGeoTargeting(countryAndRegion: Geolocation) {
        val geoTargeting = configManager?.getConfiguration()?.geoTargeting ?: return
        val countries = geoTargeting.countries ?: return
        val include =
            configManager?.getConfiguration()?.geoTargeting?.includeSelection ?: return

        if (include) {
            storeGdprApplies(countries.contains(countryAndRegion.country))
        } else {
            storeGdprApplies(!countries.contains(countryAndRegion.country))
        }
    }

    /**
     * sdkState becomes ERROR in the calling thread right away, while the error itself is delivered
     * later from a coroutine on the main thread.
     */
    private fun reportError(result: ConsentResult) {
        CoroutineScope(Dispatchers.Main).launch {
            dispatchErrorContinuation(result)
        }

        this.sdkState = CmpState.ERROR.name
    }

    /**
     * TC_LOADED is raised only when a TC string is stored and consent is not due; LOADED follows
     * in either case.
     */
    private fun notifyLoadedEvents(shouldLoadTc: Boolean) {
        if (eventCallback != null) {
            if (preferences?.getTcString() != null && !shouldLoadTc) {
                this.dispatchEvent(ConsentEvent.TC_LOADED)
            }

            this.dispatchEvent(ConsentEvent.LOADED)
        }
    }

    /**
     * Runs the load on a new scope on Default, handing that scope to loadSdkCoroutine for its
     * error logging.
     */
    private fun startBackgroundJob() {
        CoroutineScope(Dispatchers.Default).launch {
            loadSdkCoroutine(this)
        }
    }

    /**
     * Clears the fetched flag before fetching. An empty or missing appId reports an error and
     * throws IllegalArgumentException, which loadSdkCoroutine catches. A failed fetch is accepted
     * only while the last stored appId time is under seven days old; otherwise it throws as well.
     * Returns null when there is no configuration provider.
     */
    private suspend fun fetchConfiguration(): Boolean? {
        preferences?.setConfigFetched(false)

        val appId = this.config?.appId ?: ""

        if (appId.isEmpty()) {
            reportError(ConsentResult("No appId provided!"))
            throw IllegalArgumentException("No appId provided!")
        }

        logDebug(this, "Fetching configuration...")

        val fetched = configManager?.fetchConfiguration()
        if (fetched != true && isAppIdExpired()) {
            reportError(ConsentResult("Failed to validate. Provide valid appId!"))
            throw IllegalArgumentException("Failed to validate. Provide valid appId!")
        }

        // Logging follows the configuration's logging flag and is off when no configuration is
        // available.
        LogcatHandler.setEnabled(configManager?.getConfiguration()?.logging ?: false)

        logDebug(this, "Fetching configuration successfully finished")

        // Each run that gets this far stores the current time, which isAppIdExpired later measures
        // against.
        preferences?.setAppIdTime(DateProvider.getCurrentDate().time.toString())
        return fetched
    }

    /**
     * Each component is created only while null, so repeated initialize calls reuse them; the
     * order matters because later components take earlier ones, such as preferences and storage,
     * as arguments.
     */
    private fun initializeComponents() {
        if (preferences === null) {
            // Both the default shared preferences and a separate private preferences file are
            // handed to ConsentPreferences.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context!!)

            val sdkPreferences: SharedPreferences? =
                context?.applicationContext
                    ?.getSharedPreferences("com.selmemex.mobilesdk.preferences", Context.MODE_PRIVATE)

            preferences = ConsentPreferences(prefs, sdkPreferences)
        }

        if (storage === null) {
            storage = DataStorage(context!!)
        }

        if (localStore === null) {
            localStore = LocalStore(context!!)
        }

        if (translationsProvider === null) {
            val vendorApiConfig = ApiConfig("https://vendors.privacymanager.io/")
            translationsProvider = TranslationsProvider(vendorApiConfig, localStore)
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

        // The appId is part of the configuration base path, so this provider keeps using the appId
        // present on the first initialize.
        if (configManager === null) {
            val configApiConfig =
                ApiConfig("https://gdpr-wrapper.privacymanager.io/gdpr/" + config!!.appId + "/")

            configManager = ConfigurationProvider(
                configApiConfig,
                preferences,
                ConfigurationStorage(context!!),
                config!!
            )
        }

        // Builds the consent managers only where they are still null, since force defaults to
        // false.
        initConsentManagers()
    }

    /**
     * Null, empty or older than seven days counts as expired: stored "1000" with a current time of
     * 604_801_001 gives 604_800_001, over the limit, so true. preferences is required to be set
     * here.
     */
    private fun isAppIdExpired(): Boolean {
        val appIdTime = preferences!!.getAppIdTime()
        // Older than 7 days (in milliseconds)
        if (appIdTime == null || appIdTime.isEmpty() ||
            DateProvider.getCurrentDate().time - appIdTime.toLong() > 604800000L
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
     * Opens consent screens only when none of suppressUserInterface,
     * automaticallyDisplayConsentWall or displayNotice forbids it; a null value counts as allowed.
     * Suppress null, auto-display null and notice true open the screens, while auto-display false
     * only raises SHOULD_PRESENT_CONSENT_WALL so the app can show them itself.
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
                refreshConsent(UiPresentedConsentCallback)
            } else {
                this.dispatchEvent(ConsentEvent.SHOULD_PRESENT_CONSENT_WALL)
            }
        } else {
            // dispatchEvent turns this event into uiState DISABLED.
            this.dispatchEvent(ConsentEvent.DISABLED) // -> UI disabled
        }
    }

    /**
     * The background load starts before the audit-id check, so both proceed together; an audit id
     * is generated only when none is stored.
     */
    private fun bootstrap() {
        startBackgroundJob()

        if (preferences?.getAuditId().isNullOrEmpty()) {
            regenerateAuditId()
        }

        CoroutineScope(Dispatchers.Main).launch {
            // apiKey is set only after a successful PL SDK init, so this runs only when an earlier
            // init already stored a key.
            apiKey?.let { initializeLrSdk(it) }
        }
    }

    /**
     * Clears the fetched flag, fetches the vendor list and returns the fetch result, null without
     * a repository.
     */
    private suspend fun fetchGvl(): Boolean? {
        logDebug(this, "Fetching global vendor list...")

        preferences?.setGvlFetched(false)

        return vendorListRepository?.fetchVendorList().also {
            // Vendor ids are stored whatever the fetch result, taken from the repository's current
            // list, or an empty list when there is none.
            context?.let { DatabaseManager(it).storeIds(vendorListRepository?.getVendorList()?.vendors?.values?.map { vendor -> vendor.id }.orEmpty()) }
            // A fetched list of another version than the one the stored consent was given on is a vendor change.
            val consentedOn = consentManager?.getConsentState()?.vendorListVersion
            if (it == true && consentedOn != null && consentedOn != vendorListRepository?.getVendorList()?.vendorListVersion) {
                preferences?.setVendorChanged(true)
            }
        }
    }

    /**
     * force rebuilds all three managers, which resetConsentData uses so new managers are built
     * over the cleared preferences; otherwise only missing ones are created.
     */
    private fun initConsentManagers(force: Boolean = false) {
        if (force || consentManager === null) {
            val encoder = ConsentStringEncoder()
            val decoder = ConsentStringDecoder()

            // Each manager gets its own encoder and decoder, while storage, repository,
            // preferences and configuration provider are shared.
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

            // The additional consent manager shares the repository, preferences and configuration
            // provider but uses its own API instance.
            additionalConsentManager = AdditionalConsentManager(
                vendorListRepository,
                preferences,
                configManager,
                additionalService,
            )
        }
    }

    /**
     * preferences is read with !!, so this requires initializeComponents to have run.
     */
    private fun shouldRequestConsent(): Boolean {
        return ConsentRequirement.needsConsent(configManager?.getConfiguration(), preferences!!)
    }

    /**
     * Stored as an integer, 1 for applies and 0 for not.
     */
    private fun storeGdprApplies(isGdprApplies: Boolean) {
        logDebug(this, "GDPR applies is $isGdprApplies")

        preferences?.setGdprApplies(if (isGdprApplies) 1 else 0)
    }

    /**
     * Examples: a null, blank or one-letter code gives the default locale, or "en" without
     * configuration. "de-AT" with supported ["de"] passes through its two-letter prefix and is
     * returned whole. "fr" with supported ["de"], or no supported list at all, logs a warning and
     * gives the default.
     */
    fun resolveLocale(): String {
        val configuration = this.configManager?.getConfiguration()

        if (this.languageCode.isNullOrBlank() || languageCode!!.length < 2) {
            return configuration?.defaultLocale ?: "en"
        }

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
     * The field is cleared first, so both managers end up with a null callback.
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
        // Missing TC strings are passed as empty strings, and the final argument is always true.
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
        // Has no effect while the configuration or its plConfiguration is null.
        config?.plConfiguration?.additionalData = additionalData
    }

    fun resetLocalStore() {
        this.preferences?.clearCache()
    }

    @JvmName("setConsentUpdateCallback")
    fun setConsentUpdateCallback(callback: ConsentUpdateCallback) {
        this.consentUpdateCallback = callback

        // Reaches only managers already built; managers built later get the callback through
        // initConsentManagers.
        this.consentManager?.setConsentUpdateCallback(callback)
        this.secondaryConsentManager?.setConsentUpdateCallback(this.consentUpdateCallback)
    }

    @JvmName("dispatchEvent")
    fun dispatchEvent(event: ConsentEvent) {
        CoroutineScope(Dispatchers.Main).launch {
            dispatchEventContinuation(event)
        }

        when (event) {
            ConsentEvent.TC_LOADED -> {
                eventName = CmpEvent.TC_LOADED.name

                CoroutineScope(Dispatchers.Main).launch {
                    eventStatusNotifyContinuation()
                }
            }

            ConsentEvent.CMP_UI_SHOWN -> {
                uiState = CmpState.VISIBLE.name
                eventName = CmpEvent.CMP_UI_SHOWN.name

                CoroutineScope(Dispatchers.Main).launch {
                    eventStatusNotifyRetryContinuation()
                }
            }

            ConsentEvent.USER_ACTION_COMPLETE -> {
                uiState = CmpState.HIDDEN.name
                eventName = CmpEvent.USER_ACTION_COMPLETE.name

                CoroutineScope(Dispatchers.Main).launch {
                    eventStatusNotifyFinalContinuation()
                }
            }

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

    @JvmName("getGlobalVendorList")
    fun getGlobalVendorList(callback: VendorListCallback) {
        // Before ready the call both reports an error, which sets sdkState to ERROR, and hands the
        // error to the callback with a null list.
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

    @JvmName("getConfiguration")
    fun getConfiguration(callback: ConfigurationCallback) {
        // Same pattern as getGlobalVendorList: before ready it reports an error and returns a null
        // configuration with that error.
        if (this.ready) {
            callback.onResult(configManager?.getConfiguration(), null)
        } else {
            reportError(ConsentResult("Configuration can not be fetched until SDK is ready."))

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

    @JvmName("resetConsentData")
    fun resetConsentData() {
        // Order: stored consent is cleared, keys are removed, vendor consents are cleared, CMP
        // details and configuration version are written again, and the managers are rebuilt last
        // over the cleared data.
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

        // Both can be null when no configuration or vendor list is loaded; they are then stored as
        // null.
        val cmpId = this.configManager?.getConfiguration()?.cmpId
        val policyVersion = this.vendorListRepository?.getVendorList()?.tcfPolicyVersion

        this.preferences?.setCmpInfo(
            cmpId,
            Constants.getCmpVersion(),
            policyVersion,
            "AA",
            0
        )

        // Version 0 is stored when no configuration is available.
        preferences?.setConfigurationVersion(this.configManager?.getConfiguration()?.configurationVersion ?: 0)

        this.initConsentManagers(true)
    }

    @JvmName("getAdditionalData")
    @Suppress("unused")
    fun getAdditionalData(): java.util.HashMap<String, Any>? {
        return this.config?.plConfiguration?.additionalData
    }

    @Suppress("unused")
    @JvmName("isNewDay")
    fun isNewDay(): Boolean {
        // Compares only the day of the year: a stored 45 on day 45 gives false, while -1, meaning
        // no day recorded, or missing preferences give true.
        return preferences == null ||
                preferences!!.getLastActiveDay() == -1 ||
                preferences!!.getLastActiveDay() != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    }

    @Suppress("unused")
    @JvmName("updateDataSilently")
    fun updateDataSilently() {
        // Returns at once; the update runs in coroutines that syncUpdate launches.
        logDebug(this, "Updating data silently...")

        CoroutineScope(Dispatchers.Main).launch {
            syncUpdate()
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
        // Reports with the vendor list currently held, which may be null, and sends through
        // preferences as well.
        val vendorList = vendorListRepository?.getVendorList()

        DailyActiveUsersReporter(preferences, configManager, storage, vendorList)
            .send(ApiConfig("https://gdpr-mobile-dau-prod.privacymanager.io/kinesis/streams/"), preferences)
    }

    @JvmName("revokeAll")
    fun revokeAll(callback: ConsentCallback, cmpId: Int?) {
        // Revoking stores an empty ConsentData through giveConsentContinuation; before ready the
        // callback fails at once.
        if (this.ready) {
            CoroutineScope(Dispatchers.Main).launch {
                revokeAllContinuation(callback, cmpId)
            }
        } else {
            callback.onComplete(
                false,
                ConsentResult("Not able to revoke all, until SDK is ready.")
            )
        }
    }

    @JvmName("refreshConsent")
    fun refreshConsent(callback: ConsentCallback, force: Boolean = false) {
        // Before initialize has stored a context the call returns without invoking the callback.
        if (context != null) {
            CoroutineScope(Dispatchers.Main).launch {
                refreshConsentContinuation(callback, force)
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
        // Saving goes through giveConsentCoroutine, which keeps the event origin; before ready the
        // callback fails at once.
        if (this.ready) {
            CoroutineScope(Dispatchers.Main).launch {
                giveConsentCoroutine(callback, data, cmpId, eventOrigin)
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
                revokeAllWithOriginContinuation(callback, cmpId, eventOrigin)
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
        // Passes null consent data, which each manager receives as it stands.
        giveConsentWithOrigin(
            callback,
            null,
            cmpId,
            eventOrigin
        )
    }

    @Suppress("unused")
    @JvmName("syncPreferenceLink")
    fun syncPreferenceLink(
        continuation: Continuation<ConsentSyncCallback>?,
        lrPLSyncCallback: ConsentSyncCallback,
        shouldUpdate: Boolean = false
    ) {
        // Four checks run in order: preference link enabled, API key present, identifying value
        // set, identifying field non-empty. Each failure reports FAILURE to the callback and
        // resumes the continuation with that same callback; a null continuation is simply not
        // resumed.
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

            continuation?.resume(lrPLSyncCallback)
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

            continuation?.resume(lrPLSyncCallback)
            return
        }

        val identifyingValue = config?.plConfiguration?.identifyingValue

        if (identifyingValue == null) {
            logError(this, "Identifying value should not be null or empty")

            lrPLSyncCallback.onResult(
                null,
                PLSynchronizationStatus.FAILURE,
                ConsentResult("Identifying value should not be null or empty")
            )

            continuation?.resume(lrPLSyncCallback)
            return
        }

        // A missing field becomes an empty string, so the check below covers both null and empty.
        val field = this.configManager?.getConfiguration()?.preferenceLink?.identifyingField ?: ""

        if (field.isEmpty()) {
            logError(this, "Identifying field should not be null or empty")

            lrPLSyncCallback.onResult(
                null,
                PLSynchronizationStatus.FAILURE,
                ConsentResult("Identifying field should not be null or empty")
            )

            continuation?.resume(lrPLSyncCallback)
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            // On success the continuation goes to doSyncContinuation on the main thread, so the
            // suspended caller waits for the sync itself.
            doSyncContinuation(lrPLSyncCallback, continuation, field, shouldUpdate)
        }
    }

    @JvmName("collectConsentEntries")
    fun collectConsentEntries(): List<String> {
        val output = mutableListOf<String>()

        for (key in Constants.QueryParam.values()) {
            val value: Any? = when (key) {
                Constants.QueryParam.IABTCF_TCString -> this.preferences?.getTcString()
                Constants.QueryParam.LR_TCString -> preferences?.getLrTcString()
                Constants.QueryParam.IABTCF_AddtlConsent -> preferences?.getAdditionalConsent()
                Constants.QueryParam.LR_lastShownTime -> preferences?.getLastShownTime()?.div(1000.0)
                Constants.QueryParam.LR_auditId -> preferences?.getAuditId()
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
        // Stored as given; resolveLocale checks it against the configuration each time it is read.
        this.languageCode = code
    }

    @Suppress("unused")
    @JvmName("giveConsent")
    fun giveConsent(
        callback: ConsentCallback,
        data: ConsentData?,
        cmpId: Int?
    ) {
        // Uses giveConsentContinuation without an event origin; before ready the callback fails at
        // once.
        if (this.ready) {
            CoroutineScope(Dispatchers.Main).launch {
                giveConsentContinuation(callback, data, cmpId)
            }
        } else {
            callback.onComplete(
                false,
                ConsentResult("Not able to give consent, until SDK is ready.")
            )
        }
    }


    /**
     * Give consent using PrivacyManager's consent methods.
     */
    @JvmStatic
    fun giveConsent(callback: ConsentCallback, consentData: ConsentData, consentSource: Int?, eventOrigin: EventOrigin) {
        // Unlike the other consent entry points, this one does not check ready before saving.
        GlobalScope.launch(Dispatchers.Main) {
            giveConsentCoroutine(callback, consentData, consentSource, eventOrigin)
        }
    }

    /**
     * Saving runs on Default and the callback is called back on the caller's dispatcher; any
     * exception becomes a failure carrying its message.
     */
    private suspend fun giveConsentCoroutine(
        callback: ConsentCallback,
        consentData: ConsentData?,
        consentScreen: Int?,
        eventOrigin: EventOrigin
    ) {
        try {
            withContext(Dispatchers.Default) {
                giveConsentInnerCoroutine(consentData, consentScreen, eventOrigin)
            }
            callback.onComplete(true, null)
        } catch (ex: Exception) {

            callback.onComplete(
                false,
                ConsentResult("Not able to give consent, error occurred ${ex.localizedMessage}.")
            )
        }
    }

    // Hands the consent to every manager that is currently available.
    private suspend fun giveConsentInnerCoroutine(
        consentData: ConsentData?,
        consentScreen: Int?,
        eventOrigin: EventOrigin
    ) {
        // If one save throws, the saves after it do not run and giveConsentCoroutine reports the
        // failure.
        getAdditionalConsentManager()?.saveAdditionalConsent(consentData)
        getConsentManager()?.saveConsent(consentData, consentScreen, eventOrigin)
        getSecondaryConsentManager()?.saveConsent(consentData, consentScreen, eventOrigin)
    }

    /**
     * resurfaceUi passes this when opening consent screens; it ignores success and error and only
     * logs.
     */
    object UiPresentedConsentCallback : ConsentCallback {
        override fun onComplete(success: Boolean, error: ConsentResult?) {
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
        try {
            TrueTimeClient.getInstance().initialize()
        } catch (ex: IOException) {
            coroutineScope.logWarning("NTP error occurred, device time will be used.")
        }
    }

    /**
     * The vendor list and configuration are fetched concurrently and both awaited before the GDPR
     * check and the vendor list update start as sibling coroutines; this path does not set ready.
     */
    @JvmStatic
    fun loadSdk() {
        GlobalScope.launch(Dispatchers.Main) {
            val gvl = async { fetchGvlCoroutine() }
            val configuration = async { fetchConfigurationCoroutine() }
            gvl.await()
            configuration.await()
            launch { loadSdkRunCoroutine() }
            launch { loadSdkConfigureCoroutine() }
        }
    }

    private suspend fun loadSdkRunCoroutine() {
        checkIfGdprApplies()
    }

    private suspend fun loadSdkConfigureCoroutine() {
        getVendorListRepository()?.updateVendorList(
            getConfigManager()?.getConfiguration(),
            getTranslationsProvider()?.getTranslations()
        )
    }

    /**
     * On success the key is stored before the continuation resumes, so code after initializeLrSdk
     * already sees apiKey; the continuation is resumed with the result in both cases.
     */
    class PlSdkInitCallback(
        private val apiKey: String,
        private val continuation: Continuation<Boolean>
    ) : PlSdkInitListener {
        override fun onInitialized(isComplete: Boolean, error: Error?) {
            if (isComplete) {
                logDebug("PL SDK initialized")

                setApiKey(apiKey)
            } else {
                logError("PL SDK initialization failed with an error:${error?.localizedMessage}")
            }

            continuation.resume(isComplete)
        }
    }

    /**
     * Discards the sync result; loadSdkRoutine uses it when no sync has run yet.
     */
    object PlSubjectSyncCallback : PlSubjectSyncListener {
        override fun onResult(
            data: PLSubjectData?,
            syncDataStatus: PLSynchronizationStatus,
            error: ConsentResult?
        ) {

        }
    }

    private suspend fun fetchConfigurationCoroutine() {
        fetchConfiguration()
    }

    /**
     * A null result from fetchGvl counts as false.
     */
    private suspend fun fetchGvlCoroutine(): Boolean {
        return fetchGvl() == true
    }


    /**
     * withContext returns only after every coroutine launched on its scope inside loadSdkRoutine
     * has finished, so markReady waits for the GDPR check and any sync jobs started there. Any
     * exception leaves ready false and reports failure with its message to the completion
     * callback.
     */
    suspend fun loadSdkCoroutine(loadScope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                loadSdkRoutine(this)
            }
            markReady()
            withContext(Dispatchers.IO) {
                launchSyncJobs(this)
            }
        } catch (e: IllegalArgumentException) {
            logError(loadScope, e.localizedMessage)
            getCompletionCallback()?.onComplete(false, ConsentResult(e.localizedMessage ?: "Unknown error occurred!"))
        } catch (e: Exception) {
            logError(loadScope, e.localizedMessage)
            getCompletionCallback()?.onComplete(false, ConsentResult(e.localizedMessage ?: "Unknown error occurred!"))
        }
    }

    /**
     * Configuration and vendor list are fetched concurrently and both awaited before
     * updateDataConfig stores their details. An enabled preference link suspends here until the PL
     * SDK init finishes.
     */
    suspend fun loadSdkRoutine(scope: CoroutineScope) {

        val configJob = scope.async { fetchConfiguration() }
        val gvlJob = scope.async { fetchGvl() }

        val isConfigFetched = configJob.await()
        gvlJob.await()

        updateDataConfig()

        // Initialize PL sdk
        val preferenceLinkConfig = getConfigManager()?.configuration?.preferenceLink
        if (preferenceLinkConfig?.enabled == true) {
            preferenceLinkConfig.apiKey?.let { initializeLrSdk(it) }
        }

        LogcatHandler.install()
        LogcatHandler.isDebugLoggingActive = getConfigManager()?.configuration?.logging ?: false

        scope.launch {
            loadSdkRunCoroutine()
        }

        // Without a freshly fetched configuration, translations and vendor list are refreshed only
        // when storage asks for a fallback; with one, sync jobs start on the main thread and the
        // vendor list is resynced when the translation check returns true.
        if (isConfigFetched != true) {
            if (getStorage()?.shouldFallback() == true) {
                getTranslationsProvider()?.checkTranslations(getConfigManager()?.configuration, resolveLocale())
                getVendorListRepository()?.updateVendorList(getConfigManager()?.configuration, getTranslationsProvider()?.getTranslations())
            }
        } else {
            scope.launch(Dispatchers.Main) {
                launchSyncJobs(this)
            }
            if (getTranslationsProvider()?.checkTranslations(getConfigManager()?.configuration, resolveLocale()) == true) {
                getVendorListRepository()?.syncVendorList(
                    getConfigManager()?.configuration,
                    getTranslationsProvider()?.getTranslations()
                )
            }
        }

        // A configured identifying value is applied through setPlConfigIdentifyingValue; otherwise
        // a new preference-link configuration is created holding the stored identifying value,
        // which has no effect while config is null.
        if (getConfig()?.plConfiguration != null
            && getConfig()?.plConfiguration?.identifyingValue != null
        ) {

            getConfig()?.plConfiguration?.identifyingValue?.let {
                setPlConfigIdentifyingValue(
                    it
                )
            }
        } else {
            getConfig()?.plConfiguration = LRPreferenceLinkConfig()
            getConfig()?.plConfiguration?.identifyingValue = getPreferences()?.getStoredIdentifyingValue()
        }

        // Syncs only when no sync time is known yet, discarding the result.
        if (!isSubjectSynced()) {
            syncPreferenceData(PlSubjectSyncCallback)
        }

        if (isConsentValid()) {
            getConsentManager()?.onConsentValid()
        }
    }

    /**
     * Both jobs are children of the given scope, so they run concurrently and end with it.
     */
    fun launchSyncJobs(scope: CoroutineScope) {
        scope.launch { consentRefreshJob() }
        // The delayed sync job's handle is passed to setActiveJob.
        setActiveJob(scope.launch { delayedSyncJob(this) })
    }

    suspend fun consentRefreshJob() {
        getStorage()?.refresh()
    }

    /**
     * Returns at once when the day has not changed; when no TC string is stored it waits 15
     * seconds first. The events are sent only while the scope is still active after that wait.
     */
    suspend fun delayedSyncJob(scope: CoroutineScope) {
        if (isNewDay().not()) return
        if (getPreferences()?.getTcString().isNullOrEmpty()) {
            delay(15000)
        }

        if (scope.isActive) sendDauEvents()
    }

    /**
     * Runs on a new main-thread scope; any exception from the fetches or the jobs launched inside
     * withContext is logged and goes no further.
     */
    fun syncUpdate() {
        getScope().launch {
            try {
                withContext(Dispatchers.Default) {
                    val vendorListUpdated = async { fetchGvl() }
                    val loadConfig = async { fetchConfiguration() }

                    val isVendorListUpdated = vendorListUpdated.await()
                    loadConfig.await()

                    // Configuration details and translations are refreshed only when the vendor
                    // list fetch succeeded.
                    if (isVendorListUpdated == true) {
                        // updateDataConfig is launched on the main thread as a child, so it may
                        // run after the steps below have started.
                        launch(Dispatchers.Main) {
                            updateDataConfig()
                        }

                        translationsProvider?.checkTranslations(
                            configManager?.getConfiguration(), resolveLocale()
                        )?.also { translate ->
                            if (translate) {
                                vendorListRepository?.syncVendorList(
                                    configManager?.getConfiguration(), translationsProvider?.getTranslations()
                                )
                            }
                        }
                    }
                    configManager?.getConfiguration()?.preferenceLink?.let { pl ->
                        if (pl.enabled == true) {
                            // Converts the unit to milliseconds. An unknown unit gives 0, so the
                            // deadline becomes the last sync time itself.
                            val unitMs = timeoutUnitMs(pl.timeoutOption)

                            // Stays 0 when no sync time is known
                            var deadline = 0L
                            // The deadline is the last sync time plus timeoutValue units. For
                            // example, lastSyncTime 1_000 with 5 "minutes" gives 301_000.
                            lastSyncTime?.let { deadline = (pl.timeoutValue ?: 0L) * unitMs + it }
                            // With no sync time the deadline is 0 and isDataFresh is false, so a
                            // sync always starts.
                            if (deadline < DateProvider.getCurrentDate().time) {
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

                    // Consent is reported only while the stored consent is valid.
                    if (isConsentValid()) {
                        consentManager?.reportConsent()
                    }

                    // The UI state becomes DISABLED once consent is no longer due.
                    setUiState(computeUiState())

                    // Both jobs are children of the withContext block, so it finishes only after
                    // they do.
                    launch {
                        delayedSyncJob(this)
                    }

                    launch {
                        consentRefreshJob()
                    }
                }
            } catch (e: Exception) {
                logError("Silent update failed: ${e.localizedMessage}")
            }
        }
    }

    internal fun getStorage() = storage

    internal fun getPreferences() = preferences

    fun getEventCallback() = eventCallback

    fun getCompletionCallback() = completionCallback

    fun getApiKey() = apiKey

    /**
     * Only PlSdkInitCallback calls this, after a successful init.
     */
    private fun setApiKey(key: String) {
        apiKey = key
    }

    fun getConfig() = config

    /** The last preference-link sync, in milliseconds since the epoch. */
    fun setLastSyncTime(time: Long) {
        lastSyncTime = time
    }

    internal fun getConsentManager() = consentManager

    internal fun getSecondaryConsentManager() = secondaryConsentManager

    internal fun getAdditionalConsentManager() = additionalConsentManager

    internal fun getConfigManager() = configManager

    internal fun getVendorListRepository() = vendorListRepository

    internal fun getTranslationsProvider() = translationsProvider

    /**
     * Each call creates a new scope on the main thread with no Job shared between calls.
     */
    private fun getScope() = CoroutineScope(Dispatchers.Main)

    /** Whether the preference-link data was synced since the SDK started. */
    private fun isSubjectSynced() = lastSyncTime != null

    /** Whether the last sync is younger than the preference-link timeout. */
    private fun isDataFresh(): Boolean {
        // Example: a 5-minute timeout, lastSyncTime 1_000 and now 200_000 give 199_000 < 300_000,
        // so fresh. An unknown unit makes the limit 0 and the data never fresh; a missing
        // configuration or sync time gives false.
        val pl = configManager?.getConfiguration()?.preferenceLink ?: return false
        return lastSyncTime?.let { DateProvider.getCurrentDate().time - it < (pl.timeoutValue ?: 0L) * timeoutUnitMs(pl.timeoutOption) } ?: false
    }

    /** A preference-link timeout unit in milliseconds; an unknown unit gives 0. */
    private fun timeoutUnitMs(unit: String?) = when (unit) {
        "hours" -> 3_600_000
        "minutes" -> 60_000
        "seconds" -> 1_000
        else -> 0
    }

    private fun setUiState(state: String?) {
        // Bypasses dispatchEvent, so no event is raised for this change.
        uiState = state
    }

    /** The UI stays as it is while consent is due; otherwise it is not needed. */
    private fun computeUiState(): String? = if (shouldRequestConsent()) uiState else CmpState.DISABLED.name

    /** Stores the configuration version and the CMP details of the current configuration and vendor list. */
    private fun updateDataConfig() {
        // Version 0 is stored when no configuration is loaded, and missing cmpId or policy version
        // are stored as null.
        getPreferences()?.setConfigurationVersion(getConfigManager()?.configuration?.configurationVersion ?: 0)
        getPreferences()?.setCmpInfo(
            getConfigManager()?.configuration?.cmpId,
            Constants.getCmpVersion(),
            getVendorListRepository()?.vendorList?.tcfPolicyVersion,
            "AA",
            0
        )
    }

    /** Keeps the new identifying value and syncs the consent of the user it names. */
    private suspend fun setIdentifyingValueContinuation(value: Any, type: String, compareToExisting: Boolean) {
        // The value is stored in preferences before the sync, then the function suspends until
        // syncPreferenceLink resumes the continuation; the callback discards the result.
        logDebug(this, "Identifying value of type $type set.")
        preferences?.setIdentifyingValue(value)
        suspendCoroutine { syncPreferenceLink(it, IgnoringPlSubjectCallback(), compareToExisting) }
    }

    /** Revoking stores a choice with nothing consented. */
    private suspend fun revokeAllContinuation(callback: ConsentCallback, consentScreen: Int?) =
        giveConsentContinuation(callback, ConsentData(), consentScreen)

    /**
     * An empty ConsentData goes through giveConsentCoroutine, so the event origin is kept, unlike
     * revokeAllContinuation.
     */
    private suspend fun revokeAllWithOriginContinuation(callback: ConsentCallback, consentScreen: Int?, eventOrigin: EventOrigin) =
        giveConsentCoroutine(callback, ConsentData(), consentScreen, eventOrigin)

    /** Opens the consent screens when consent is due, or always when forced. */
    private fun refreshConsentContinuation(callback: ConsentCallback, force: Boolean) {
        // Without a context nothing happens and the callback is not called. When not forced and
        // consent is not due, the callback fails with "Consent is not due.".
        val context = context ?: return
        if (!force && !shouldRequestConsent()) {
            callback.onComplete(false, ConsentResult("Consent is not due."))
            return
        }
        // The resolved locale is handed to ConsentConfigManager before the activity starts.
        ConsentConfigManager.language = resolveLocale()
        // FLAG_ACTIVITY_NEW_TASK is required because the stored context is the application
        // context, not an Activity.
        context.startActivity(
            Intent().setClassName(context, "com.selmemex.mobilesdk.ui.activity.ParentHomeScreen")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // dispatchEvent turns this into uiState VISIBLE and eventName CMP_UI_SHOWN.
        dispatchEvent(ConsentEvent.CMP_UI_SHOWN)
        callback.onComplete(true, null)
    }
}


// Callback that ignores the result of a preference link synchronization.
class IgnoringPlSubjectCallback internal constructor() : PlSubjectCallback {
    /**
     * Drops data, status and error alike; setIdentifyingValueContinuation continues through the
     * continuation, not through this callback.
     */
    override fun onResult(data: PLSubjectData?, syncDataStatus: PLSynchronizationStatus, error: ConsentResult?) {}
}

/** The SDK's one engine, under the name its continuations use. */
internal val instance = PrivacyManagerHelper
