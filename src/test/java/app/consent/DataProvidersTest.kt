/*
 * Tests the services that read data from the backend. These are the vendor list repository with
 * its stored and shipped fallbacks, disclosures per purpose, geolocation and the
 * daily-active-users report. The backend runs with country "FR", and backendOffline makes later
 * calls in the same test fail. Each test then checks what the service returns, or what it keeps in
 * storage or preferences, in both cases.
 */
package app.consent

import analytics.DailyActiveUsersReporter
import android.content.Context
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import backend.backendOffline
import backend.startBackend
import com.selmemex.mobilesdk.model.DisclosureType
import consent.ConsentPreferences
import consent.LocalStore
import disclosures.DisclosureApi
import disclosures.DisclosureMapper
import disclosures.DisclosureService
import geolocation.GeolocationService
import java.util.Calendar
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
import storage.DataStorage

@RunWith(RobolectricTestRunner::class)
class DataProvidersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    /**
     * One DataStorage is shared by all repositories within a test, so a list stored by one is read
     * by the next.
     */
    private val storage = DataStorage(context)

    @Before
    fun start() {
        server = startBackend(country = "FR")
    }

    @After
    fun stop() = server.stop()

    /**
     * Builds a new repository each time, so only storage carries a list from one to the next.
     */
    private fun repository() = VendorListRepository(DisclosureApi(ApiConfig("https://vendors.privacymanager.io/")), storage, LocalStore(context))

    @Test
    fun vendorListIsFetchedStoredAndFallsBack() = runBlocking {
        // Nothing is stored yet, so storage reports that a fallback is needed.
        assertTrue(storage.shouldFallback())
        val online = repository()
        assertEquals(true, online.fetchVendorList())
        assertEquals(150, online.getVendorList()?.vendorListVersion)
        // The expected order is case-insensitive by name, with the name starting with '#' last.
        assertEquals(listOf("Alpha Ads", "beta analytics", "Epsilon Metrics", "Gamma Media", "#Delta"),
            online.getVendorList()?.vendorsList?.map { it.name })
        assertFalse(storage.shouldFallback())

        backendOffline()
        val stored = repository()
        // Offline, the fetch returns false but the list stored above, version 150, is still
        // served.
        assertEquals(false, stored.fetchVendorList())
        assertEquals(150, stored.getVendorList()?.vendorListVersion)
    }

    @Test
    fun shippedVendorListIsUsedWhenNothingIsStored() = runBlocking {
        // Offline with nothing stored, the repository returns the list shipped with the SDK,
        // version 140.
        backendOffline()
        val repository = repository()
        assertEquals(false, repository.fetchVendorList())
        assertEquals(140, repository.getVendorList()?.vendorListVersion)
    }

    @Test
    fun disclosuresAreCollectedPerPurpose() = runBlocking {
        val repository = repository()
        repository.fetchVendorList()
        val service = DisclosureService(DisclosureMapper(), storage, repository)
        // Purpose 1 gathers the disclosures of two vendors in this order, each with its type;
        // purpose 8 has only beta_uid.
        val forPurpose1 = service.getDisclosures(1)!!
        assertEquals(listOf("alpha_id", "alpha_cache", "beta_uid"), forPurpose1.map { it.identifier })
        assertEquals(listOf(DisclosureType.COOKIE, DisclosureType.WEB, DisclosureType.COOKIE), forPurpose1.map { it.type })
        assertEquals(listOf("beta_uid"), service.getDisclosures(8)!!.map { it.identifier })
        // Without a repository there are no disclosures at all, which gives null rather than an
        // empty list.
        assertNull(DisclosureService(DisclosureMapper(), storage, null).getDisclosures(1))
    }

    @Test
    fun geolocationTellsTheCountry() = runBlocking {
        // The country comes from the country the backend was started with; offline, the result is
        // null.
        assertEquals("FR", GeolocationService(ApiConfig("https://geo.privacymanager.io")).fetchGeolocation()?.country)
        backendOffline()
        assertNull(GeolocationService(ApiConfig("https://geo.privacymanager.io")).fetchGeolocation())
    }

    @Test
    fun dailyActiveUsersEventRecordsTheDay() = runBlocking {
        val preferences = ConsentPreferences(context.getSharedPreferences("main", 0), null)
        val dau = ApiConfig("https://gdpr-mobile-dau-prod.privacymanager.io/kinesis/streams/")
        // One send posts exactly one event containing "dailyActiveUser":true and records today's
        // day of the year.
        DailyActiveUsersReporter(preferences, null, storage, null).send(dau, preferences)
        assertEquals(1, server.dailyActiveUsersEvents.size)
        assertTrue(server.dailyActiveUsersEvents.single().contains("\"dailyActiveUser\":true"))
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), preferences.getLastActiveDay())

        backendOffline()
        // After a failed send, the day stays at -1, so the report is not marked as done.
        preferences.setLastActiveDay(-1)
        DailyActiveUsersReporter(preferences, null, storage, null).send(ApiConfig("https://gdpr-mobile-dau-prod.privacymanager.io/kinesis/streams/"), preferences)
        assertEquals(-1, preferences.getLastActiveDay())
    }
}
