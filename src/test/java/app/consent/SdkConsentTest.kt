/*
 * Tests the SDK end to end through PrivacyManagerHelper and LRPrivacyManager, with each Sdk
 * resetting the SDK's static state, configuring an app id and starting the backend. Calls made
 * before start must fail with fixed messages, and calls made after it store consent that decodedTc
 * reads back from the IAB TC string. Results arrive through callbacks, so call, syncNow and
 * Sdk.await pump the main looper until a result is recorded. The preference-link tests use app ids
 * whose configurations lack one required piece each, then the full "sync-app".
 */
package app.consent

import callback.TcfCommandCallback
import callbacks.ConfigurationCallback
import callbacks.ConsentSyncCallback
import callbacks.VendorListCallback
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.VendorConsent
import com.selmemex.mobilesdk.model.VendorData
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.preflink.LRPreferenceLinkConfig
import com.selmemex.mobilesdk.model.tcfcommands.TCData
import com.selmemex.mobilesdk.model.tcfcommands.TCDataHandler
import com.selmemex.plsdkandroid.model.PLSaveSubjectDataRequest
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import common.ConsentUpdateCallback
import core.ConsentStringDecoder
import core.ConsentStringEncoder
import core.ConsentStringInput
import errors.ConsentResult
import events.ConsentEvent
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import privacy.sync.PreferenceLinkHelper

@RunWith(RobolectricTestRunner::class)
class SdkConsentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sdks = mutableListOf<Sdk>()

    private fun sdk(appId: String = "demo-app") = Sdk(appId).also { sdks += it }

    @After
    fun stop() = sdks.forEach { it.stop() }

    /**
     * Runs [action] with a fresh Result callback and pumps the main looper until success is set,
     * so the result can be read right away.
     */
    private fun call(action: (Sdk.Result) -> Unit): Sdk.Result = Sdk.Result().also { result ->
        action(result)
        Sdk.await { result.success != null }
    }

    /**
     * Decodes the stored IAB TC string; the `!!` fails the test if no string is stored.
     */
    private fun decodedTc() = ConsentStringDecoder().decode(LRPrivacyManager.getIABTCString()!!)!!.fields

    @Test
    fun consentActionsAreRefusedUntilReadyThenStored() {
        sdk()
        val data = ConsentData(setOf(1, 2), emptySet(), setOf(2, 8), setOf(7), emptySet())
        // Before start each consent entry point fails with its own message: both give variants
        // share one, and both revoke variants share the other.
        assertEquals("Not able to give consent, until SDK is ready.", call { PrivacyManagerHelper.giveConsent(it, data, 1) }.error?.message)
        assertEquals("Not able to give consent, until SDK is ready.", call { PrivacyManagerHelper.giveConsentWithoutData(it, 1, EventOrigin.API) }.error?.message)
        assertEquals("Not able to revoke all, until SDK is ready.", call { PrivacyManagerHelper.revokeAll(it, 1) }.error?.message)
        assertEquals("Not able to revoke all, until SDK is ready.", call { PrivacyManagerHelper.revokeAllWithOrigin(it, 1, EventOrigin.MANAGER) }.error?.message)
        sdks.last().start()

        assertEquals(true, call { PrivacyManagerHelper.giveConsent(it, data, 1) }.success)
        assertEquals(setOf(2, 8), decodedTc().vendorConsents)
        assertEquals(setOf(1, 2), LRPrivacyManager.getConsentData()?.purposeConsents)
        // Vendor 2 was chosen and vendor 5 was not, so only vendor 2 has consent.
        assertEquals(listOf(VendorConsent(2, true, false), VendorConsent(5, false, false)),
            PrivacyManagerHelper.getVendorConsents(listOf(VendorData(2), VendorData(5))))
        assertTrue(PrivacyManagerHelper.isConsentValid())

        // A null ConsentData gives consent to all purposes 1 to 11.
        assertEquals(true, call { PrivacyManagerHelper.giveConsentWithOrigin(it, null, 1, EventOrigin.MANAGER) }.success)
        assertEquals((1..11).toSet(), decodedTc().purposesConsents)
        assertEquals(true, call { PrivacyManagerHelper.revokeAllWithOrigin(it, 1, EventOrigin.MANAGER) }.success)
        assertEquals(emptySet<Int>(), decodedTc().purposesConsents)
        assertEquals(true, call { PrivacyManagerHelper.giveConsentWithoutData(it, 1, EventOrigin.API) }.success)
        assertEquals(true, call { PrivacyManagerHelper.revokeAll(it, 1) }.success)
        assertEquals(emptySet<Int>(), decodedTc().vendorConsents)
        // After revoking everything, the additional-consent string has no providers.
        assertEquals("1~", PrivacyManagerHelper.getAdditionalConsentString())
    }

    @Test
    fun consentEntriesFollowTheParameterOrderAndLeaveOutNulls() {
        sdk().start()
        // Before any consent, only the audit id, the daily-active-users flag and configuration
        // version 3 are listed, in that order.
        assertEquals(listOf("LR_auditId=" + LRPrivacyManager.getAuditId(), "LR_daily_active_users=true", "LR_TCF_configVersion=3"),
            PrivacyManagerHelper.collectConsentEntries())
        call { PrivacyManagerHelper.giveConsentWithoutData(it, 1, EventOrigin.API) }
        val entries = PrivacyManagerHelper.collectConsentEntries()
        // After consent, the consent strings and last shown time come first, then the three
        // entries above; keys are compared without their values.
        assertEquals(listOf("IABTCF_TCString", "LR_TCString", "IABTCF_AddtlConsent", "LR_lastShownTime", "LR_auditId", "LR_daily_active_users", "LR_TCF_configVersion"),
            entries.map { it.substringBefore('=') })
        // The entries are joined with '&' and appended after the existing query with another '&'.
        assertEquals("https://example.com/page?a=1&" + entries.joinToString("&"),
            PrivacyManagerHelper.appendConsentParams(URL("https://example.com/page?a=1")).toString())

        val before = LRPrivacyManager.getAuditId()
        LRPrivacyManager.resetAuditId()
        assertNotEquals(before, LRPrivacyManager.getAuditId())
        // The audit id event arrives through the looper, so it is pumped before the last event is
        // read.
        Sdk.settle()
        assertEquals(ConsentEvent.AUDIT_ID_CHANGED, sdks.last().events.last())
        assertFalse(PrivacyManagerHelper.isPurposeOneTreatment())
        assertEquals("DE", PrivacyManagerHelper.getPublisherConfigurationData()?.countryCode)
    }

    @Test
    fun vendorListConfigurationAndDisclosuresOnlyWhenReady() = runBlocking {
        val sdk = sdk()
        var list: VendorList? = null
        var configuration: Configuration? = null
        val errors = mutableListOf<String?>()
        val vendorListCallback = object : VendorListCallback {
            override fun onResult(vendorList: VendorList?, error: ConsentResult?) {
                list = vendorList
                errors += error?.message
            }
        }
        val configurationCallback = object : ConfigurationCallback {
            override fun onResult(config: Configuration?, error: ConsentResult?) {
                configuration = config
                errors += error?.message
            }
        }
        PrivacyManagerHelper.getGlobalVendorList(vendorListCallback)
        PrivacyManagerHelper.getConfiguration(configurationCallback)
        // Both callbacks get an error and no data before start.
        assertEquals(listOf("Error while fetching global vendor list. SDK not ready yet.", "Configuration can not be fetched until SDK is ready."), errors)
        sdk.start()
        PrivacyManagerHelper.getGlobalVendorList(vendorListCallback)
        PrivacyManagerHelper.getConfiguration(configurationCallback)
        // No wait comes between these calls and the asserts, so the callbacks have run by the time
        // the calls return.
        assertEquals(150, list?.vendorListVersion)
        assertEquals(3, configuration?.configurationVersion)
        assertEquals(listOf("alpha_id", "alpha_cache", "beta_uid"), PrivacyManagerHelper.getDisclosures(1)?.map { it.identifier })
    }

    @Test
    fun localeFallsBackToTheDefault() {
        sdk().start()
        // With no language set, the locale is the default "en". "de" and "de-AT" are kept, while
        // "it" and the one-letter "d" fall back to "en".
        assertEquals("en", PrivacyManagerHelper.getLocale())
        PrivacyManagerHelper.setLanguageCode("de")
        assertEquals("de", PrivacyManagerHelper.resolveLocale())
        PrivacyManagerHelper.setLanguageCode("de-AT")
        assertEquals("de-AT", PrivacyManagerHelper.resolveLocale())
        PrivacyManagerHelper.setLanguageCode("it")
        assertEquals("en", PrivacyManagerHelper.resolveLocale())
        PrivacyManagerHelper.setLanguageCode("d")
        assertEquals("en", PrivacyManagerHelper.resolveLocale())
    }

    @Test
    fun chosenLanguageNamesThePurposesAndTheConsentString() {
        val sdk = sdk()
        // The language is set before start so that the vendor list the start fetches has German
        // purpose names, which are settled before they are read.
        PrivacyManagerHelper.setLanguageCode("de")
        sdk.start()
        Sdk.settle()
        assertEquals("Informationen auf einem Gerät speichern oder abrufen",
            PrivacyManagerHelper.getVendorListRepository()?.getVendorList()?.purposes?.get("1")?.name)
        call { PrivacyManagerHelper.giveConsentWithoutData(it, 1, EventOrigin.API) }
        assertEquals("de", decodedTc().consentLanguage)
    }

    @Test
    fun resetsKeepWhatTheyPromise() {
        val sdk = sdk().start()
        val updates = mutableListOf<String?>()
        PrivacyManagerHelper.setConsentUpdateCallback(object : ConsentUpdateCallback {
            override fun onConsentUpdated(tcString: String?) {
                updates += tcString
            }
        })
        call { PrivacyManagerHelper.giveConsentWithoutData(it, 1, EventOrigin.API) }
        // One consent gives two updates, one from each consent manager.
        assertEquals(2, updates.size)
        val preferences = PrivacyManagerHelper.getPreferences()!!
        val auditId = preferences.getAuditId()
        val appIdTime = preferences.getAppIdTime()

        // resetConsentData clears the consent strings and vendor consents but keeps gdprApplies,
        // the audit id, the app id time and the CMP id 300.
        PrivacyManagerHelper.resetConsentData()
        assertNull(LRPrivacyManager.getIABTCString())
        assertNull(preferences.getVendorConsents())
        assertEquals(1, preferences.getGdprApplies())
        assertEquals(auditId, preferences.getAuditId())
        assertEquals(appIdTime, preferences.getAppIdTime())
        assertEquals(300, preferences.getCmpId())

        PrivacyManagerHelper.resetLocalStore()
        assertNull(preferences.getAppIdTime())
        // After resetCallbacks, the update callback is no longer called, so the count stays 2.
        PrivacyManagerHelper.resetCallbacks()
        call { PrivacyManagerHelper.giveConsentWithoutData(it, 1, EventOrigin.API) }
        assertEquals(2, updates.size)
        PrivacyManagerHelper.clearEventCallback()
        PrivacyManagerHelper.regenerateAuditIdNow()
        Sdk.settle()
        // Only events after the first five are checked, and no audit id event reaches the cleared
        // callback.
        assertFalse(ConsentEvent.AUDIT_ID_CHANGED in sdk.events.drop(5))
        // clearPreferences removes even the values the resets above kept.
        PrivacyManagerHelper.clearPreferences()
        assertNull(preferences.getAuditId())
        assertNull(preferences.getGdprApplies())
    }

    /**
     * Turns the sync callback into a status and error message. isActive guards against a second
     * callback, since resuming the continuation twice throws.
     */
    private suspend fun sync(shouldUpdate: Boolean = false): Pair<PLSynchronizationStatus, String?> = suspendCancellableCoroutine { done ->
        PrivacyManagerHelper.syncPreferenceLink(null, object : ConsentSyncCallback {
            override fun onResult(data: PLSubjectData?, syncDataStatus: PLSynchronizationStatus, error: ConsentResult?) {
                if (done.isActive) done.resumeWith(Result.success(syncDataStatus to error?.message))
            }
        }, shouldUpdate)
    }

    /**
     * Runs the sync on GlobalScope and pumps the main looper until the outcome is set, so work
     * posted to the looper can run while the test waits.
     */
    private fun syncNow(): Pair<PLSynchronizationStatus, String?> {
        var outcome: Pair<PLSynchronizationStatus, String?>? = null
        kotlinx.coroutines.GlobalScope.launch { outcome = sync() }
        Sdk.await { outcome != null }
        return outcome!!
    }

    @Test
    fun preferenceLinkSyncRefusesEachMissingPieceThenSyncs() {
        sdk().start()
        // Each new Sdk resets the SDK and configures another app id, whose configuration lacks one
        // piece needed for syncing.
        assertTrue(syncNow().second!!.startsWith("Cross device consent sync is not enabled!"))
        sdk("sync-nokey-app").start()
        assertEquals(PLSynchronizationStatus.FAILURE to "API KEY should not be null or empty", syncNow())
        sdk("sync-nofield-app").start()
        // The identifying value is set here, so the reported error can only concern the missing
        // field.
        PrivacyManagerHelper.getConfig()?.plConfiguration?.identifyingValue = "a@b.example"
        assertEquals("Identifying field should not be null or empty", syncNow().second)

        sdk("sync-app").start()
        assertEquals("Identifying value should not be null or empty", syncNow().second)
        PrivacyManagerHelper.getConfig()?.plConfiguration?.identifyingValue = "a@b.example"
        call { PrivacyManagerHelper.giveConsentWithoutData(it, 1, EventOrigin.API) }
        // The first sync after a local consent pushes it to the server; a second sync right after
        // finds nothing changed.
        assertEquals(PLSynchronizationStatus.UPDATE_ON_SERVER to null, syncNow())
        assertEquals(PLSynchronizationStatus.NOTHING_CHANGED to null, syncNow())
        // The sync event arrives through the looper after the callback, so the test settles before
        // looking for it.
        Sdk.settle()
        assertTrue(ConsentEvent.SYNCED_WITH_PREFERENCE_LINK in sdks.last().events)
    }

    /** Another device's newer consent for [user], on the server. */
    private fun consentOnServer(user: String): String = ConsentStringEncoder().encode(ConsentStringInput(
        Instant.now(), Instant.now(), 300, 1, 1, "en", 150, 4, false, false, emptySet(), setOf(1), emptySet(), false, "DE", setOf(7), emptySet(), emptySet(),
    )).also { tc ->
        runBlocking {
            // The request saves the user under the "email" field with the TC string and the
            // current time, making it newer than the device's consent.
            PreferenceLinkHelper.service!!.saveSubjectData(PLSaveSubjectDataRequest(mapOf("email" to user, "IABTCF_TCString" to tc), "key-1", "email",
                System.currentTimeMillis()))
        }
    }

    @Test
    fun preferenceLinkUserIsStoredAndSyncedAgainAfterARestart() {
        sdk("sync-app").start()
        // Setting the identifying value starts a sync on its own and stores the value in
        // preferences.
        LRPrivacyManager.setPlConfigIdentifyingValue("c@d.example")
        Sdk.await { ConsentEvent.SYNCED_WITH_PREFERENCE_LINK in sdks.last().events }
        assertEquals("c@d.example", PrivacyManagerHelper.getPreferences()?.getStoredIdentifyingValue())

        // A second Sdk resets the static state as a new process would, and the start reads the
        // stored value back into the configuration and syncs again.
        val again = sdk("sync-app").start()
        Sdk.await { ConsentEvent.SYNCED_WITH_PREFERENCE_LINK in again.events }
        assertEquals("c@d.example", PrivacyManagerHelper.getConfig()?.plConfiguration?.identifyingValue)
    }

    @Test
    fun periodicSyncPullsANewerConsentOnceTheTimeoutHasPassed() {
        val config = LRPrivacyManagerConfig("sync-app", plConfiguration = LRPreferenceLinkConfig("e@f.example"))
        // The identifying value comes with the configuration, so the start syncs without being
        // asked.
        Sdk("sync-app", config = config).also { sdks += it }.start()
        Sdk.await { ConsentEvent.SYNCED_WITH_PREFERENCE_LINK in sdks.last().events }
        val newer = consentOnServer("e@f.example")
        // The last sync time is moved 6 minutes back so that the silent update counts the sync
        // timeout as passed.
        PrivacyManagerHelper.setLastSyncTime(System.currentTimeMillis() - 6 * 60_000)
        // The count taken before the update lets the wait below require a new sync event, not the
        // one from the start.
        val synced = sdks.last().events.count { it == ConsentEvent.SYNCED_WITH_PREFERENCE_LINK }
        PrivacyManagerHelper.updateDataSilently()
        // Waits for this sync's own event too, so that it cannot reach the next test's callback.
        Sdk.await { LRPrivacyManager.getIABTCString() == newer && sdks.last().events.count { it == ConsentEvent.SYNCED_WITH_PREFERENCE_LINK } > synced }
    }

    @Test
    fun tcDataForAllChosenAndBadVendorsAndWithoutGdpr() = runBlocking {
        sdk().start()
        // Purposes {1,3}, vendor consents {2,8} and vendor legitimate interest {8}.
        call { PrivacyManagerHelper.giveConsent(it, ConsentData(setOf(1, 3), emptySet(), setOf(2, 8), emptySet(), setOf(8)), 1) }
        val results = mutableListOf<Pair<TCData?, Boolean>>()
        val callback = object : TcfCommandCallback {
            override fun onResult(tcData: TCData?, success: Boolean) {
                results += tcData to success
            }
        }
        // Null vendor ids ask for all vendors. The consent map has 40 entries, although the list
        // has five vendors.
        TCDataHandler().executeCommand(callback, null, app)
        val all = results.single().first!!
        assertEquals(LRPrivacyManager.getIABTCString(), all.tcString)
        assertEquals(true, all.gdprApplies)
        assertEquals("LOADED", all.cmpStatus)
        assertEquals(true, all.purpose?.consents?.get("3"))
        assertEquals(40, all.vendor?.consents?.size)
        // The out-of-band allowed vendors are all five vendors of the list, whatever was chosen.
        assertEquals(setOf("1", "2", "5", "8", "40"), all.outOfBand?.allowedVendors?.keys)

        // Given ids, the map holds only those: vendor 2 was chosen and vendor 5 was not.
        TCDataHandler().executeCommand(callback, intArrayOf(2, 5), app)
        assertEquals(mapOf("2" to true, "5" to false), results.last().first?.vendor?.consents)
        // Id 0 makes the whole command fail with null data and false.
        TCDataHandler().executeCommand(callback, intArrayOf(0, 2), app)
        assertEquals(null to false, results.last())

        // With gdprApplies -1 the callback is not called at all, so the count stays 3.
        PrivacyManagerHelper.getPreferences()!!.setGdprApplies(-1)
        TCDataHandler().executeCommand(callback, null, app)
        assertEquals(3, results.size)
        // With gdprApplies 0 the data says GDPR does not apply and carries no TC string.
        PrivacyManagerHelper.getPreferences()!!.setGdprApplies(0)
        TCDataHandler().executeCommand(callback, null, app)
        assertEquals(false, results.last().first?.gdprApplies)
        assertNull(results.last().first?.tcString)
    }
}
