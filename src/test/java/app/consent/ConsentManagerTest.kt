/*
 * Tests that ConsentManager turns a consent choice into stored consent strings and IAB keys that
 * decode back to the same choice. It also checks that accept-all and reject-all produce the
 * expected sets, and covers ConsentDataMapper and the additional-consent string. Setup fetches the
 * vendor list and the configuration before the two managers are built, so every save encodes
 * against vendor list version 150. Each save goes through both managers with the same arguments,
 * and the shared update callback records what each reports.
 */
package app.consent

import additionalconsent.AdditionalConsentApi
import additionalconsent.AdditionalConsentManager
import app.consent2.ConsentDataMapper
import backend.BackendServer
import backend.startBackend
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.VendorData
import com.selmemex.mobilesdk.model.VendorConsent
import common.ConsentUpdateCallback
import consent.ConfigurationStorage
import consent.ConsentPreferences
import consent.LocalStore
import core.ConsentStringDecoder
import core.ConsentStringEncoder
import disclosures.DisclosureApi
import kotlinx.coroutines.runBlocking
import network.ApiConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.DataStorage

@RunWith(RobolectricTestRunner::class)
class ConsentManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    private val defaults = context.getSharedPreferences("defaults", 0)
    /**
     * The first SharedPreferences holds the IAB keys read back in the assertions, and the second
     * is the SDK's own preferences file.
     */
    private val preferences = ConsentPreferences(defaults, context.getSharedPreferences("com.selmemex.mobilesdk.preferences", 0))
    private val updates = mutableListOf<String?>()
    /**
     * Both managers share storage, preferences and callback and differ only in their first
     * constructor argument. Going by the final assertion of the first test, the first reports the
     * IAB TC string and the second reports getLrTcString.
     */
    private lateinit var primary: ConsentManager
    private lateinit var secondary: ConsentManager

    @Before
    fun start() = runBlocking {
        server = startBackend()
        val storage = DataStorage(context)
        val vendors = VendorListRepository(DisclosureApi(ApiConfig("https://vendors.privacymanager.io/")), storage, LocalStore(context))
        // The vendor list and configuration are fetched before the managers exist; the decoded
        // vendorListVersion 150 comes from the fetched list.
        vendors.fetchVendorList()
        val configuration = ConfigurationProvider(ApiConfig("https://gdpr-wrapper.privacymanager.io/gdpr/demo-app/"), preferences,
            ConfigurationStorage(context), LRPrivacyManagerConfig("demo-app"))
        configuration.fetchConfiguration()
        val callback = object : ConsentUpdateCallback {
            override fun onConsentUpdated(tcString: String?) {
                updates += tcString
            }
        }
        primary = ConsentManager(false, callback, storage, vendors, preferences, configuration, ConsentStringEncoder(), ConsentStringDecoder())
        secondary = ConsentManager(true, callback, storage, vendors, preferences, configuration, ConsentStringEncoder(), ConsentStringDecoder())
    }

    @After
    fun stop() = server.stop()

    /**
     * Primary is saved first, then secondary, which is the order the test expects the two strings
     * to reach updates; 2 is the consent screen, read back as consentScreen.
     */
    private fun save(data: ConsentData?) {
        primary.saveConsent(data, 2, EventOrigin.API)
        secondary.saveConsent(data, 2, EventOrigin.API)
    }

    @Test
    fun savedChoiceDecodesBackFromTheStoredString() {
        // The argument order is purpose consents {1,3}, special features {2}, vendor consents
        // {2,40}, purpose legitimate interests {7} and vendor legitimate interests {8}, matching
        // the decoded fields below.
        save(ConsentData(setOf(1, 3), setOf(2), setOf(2, 40), setOf(7), setOf(8)))
        val state = primary.getConsentState()!!
        assertEquals(setOf(1, 3), state.purposesConsents)
        assertEquals(setOf(7), state.purposesLegitimateInterests)
        assertEquals(setOf(2), state.specialFeatureOptIns)
        assertEquals(setOf(2, 40), state.vendorConsents)
        assertEquals(setOf(8), state.vendorLegitimateInterests)
        assertEquals(300, state.cmpId)
        assertEquals(2, state.consentScreen)
        assertEquals(150, state.vendorListVersion)
        assertEquals("DE", state.publisherCountryCode)
        // Each IAB bit string has '1' at position n for id n: purposes {1,3} of 11 give
        // "10100000000", vendors {2,40} give a 40-character string with positions 2 and 40 set,
        // and special feature {2} gives "01".
        assertEquals("10100000000", defaults.getString("IABTCF_PurposeConsents", null))
        assertEquals("01" + "0".repeat(37) + "1", defaults.getString("IABTCF_VendorConsents", null))
        assertEquals("01", defaults.getString("IABTCF_SpecialFeaturesOptIns", null))
        // Only position 1 is set in the publisher consent, which does not follow the purposes
        // chosen above.
        assertEquals("10000000000", defaults.getString("IABTCF_PublisherConsent", null))
        assertEquals(300, defaults.getInt("IABTCF_CmpSdkID", 0))
        assertEquals(state.vendorConsents, secondary.getConsentState()?.vendorConsents)
        assertEquals(listOf(preferences.getTcString(), preferences.getLrTcString()), updates)
        assertTrue(ConsentDataMapper.isConsentValid(preferences.getLastShownTime()!!, preferences.getTcString(), preferences.getLrTcString()))
    }

    @Test
    fun acceptAllAndRevokeAll() = runBlocking {
        // A null choice means accept all: every purpose 1 to 11, every vendor of the list and both
        // special features.
        save(null)
        // map merges the two managers' states. The vendor list has ids 1, 2, 5, 8 and 40, and only
        // 1, 5 and 8 get legitimate interest.
        val all = ConsentDataMapper.map(primary.getConsentState(), secondary.getConsentState(), null)!!
        assertEquals((1..11).toSet(), all.purposeConsents)
        assertEquals(setOf(1, 2, 5, 8, 40), all.vendorsAllowed)
        assertEquals(setOf(1, 5, 8), all.vendorLegitimateInterests)
        assertEquals(setOf(1, 2), all.specialFeatureOptIns)
        assertTrue(preferences.isAccepted())

        // An empty ConsentData is reject all, so both sets are empty and isRejected holds.
        save(ConsentData())
        val none = ConsentDataMapper.map(primary.getConsentState(), null, null)!!
        assertEquals(emptySet<Int>(), none.purposesAllowed)
        assertEquals(emptySet<Int>(), none.vendorsAllowed)
        assertTrue(preferences.isRejected())
        // Vendor 2 maps to a consent with both flags false after reject all.
        assertEquals(listOf(VendorConsent(2, false, false)), ConsentDataMapper.mapVendorConsents(listOf(VendorData(2)), primary.getConsentState(), null, null, null))
    }

    @Test
    fun additionalConsentStringListsTheProvidersOnAcceptAll() = runBlocking {
        // With a null choice, the additional-consent string is "1~" followed by the provider ids
        // joined by dots. With only purpose 1 given, no provider is listed and just "1~" remains.
        val manager = AdditionalConsentManager(null, preferences, null, AdditionalConsentApi())
        manager.saveAdditionalConsent(null)
        assertEquals("1~12.89.1301", preferences.getAdditionalConsent())
        manager.saveAdditionalConsent(ConsentData(setOf(1)))
        assertEquals("1~", preferences.getAdditionalConsent())
    }

    @Test
    fun consentValidityNeedsBothStringsAndARecentTime() {
        val now = System.currentTimeMillis()
        // Validity needs both strings and a recent shown time. Time 0 and a time 391 days back are
        // both too old, and a missing second string fails.
        assertTrue(ConsentDataMapper.isConsentValid(now, "tc", "lr"))
        assertFalse(ConsentDataMapper.isConsentValid(now, "tc", null))
        assertFalse(ConsentDataMapper.isConsentValid(0, "tc", "lr"))
        assertFalse(ConsentDataMapper.isConsentValid(now - 391L * 24 * 3600 * 1000, "tc", "lr"))
        // Mapping without any state gives null, not an empty ConsentData.
        assertNull(ConsentDataMapper.map(null, null, null))
    }
}
