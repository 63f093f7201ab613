/*
 * Tests that fetching a configuration stores it, reports a version change only against an earlier
 * stored version, and falls back when the fetch fails. Each test builds a ConfigurationProvider
 * over the backend that startBackend runs, a ConfigurationStorage on the Robolectric application
 * and a preferences object that records whether the configuration changed. The app id in the API
 * path decides the backend's answer, and the stored version set up before a fetch decides what the
 * provider keeps.
 */
package app.consent

import org.robolectric.RuntimeEnvironment
import android.content.Context
import backend.BackendServer
import backend.backendOffline
import backend.startBackend
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.model.configuration.Configuration
import consent.ConfigurationStorage
import consent.ConsentPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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

@RunWith(RobolectricTestRunner::class)
class ConfigurationProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    private val storage = ConfigurationStorage(context)
    private val preferences = ConsentPreferences(context.getSharedPreferences("main", 0), null)
    /**
     * Version 1 marks this configuration so that the tests can tell when the provider took the
     * fallback instead of a fetched or stored one.
     */
    private val fallback = Configuration(appId = "fallback", configurationVersion = 1)

    @Before
    fun start() {
        server = startBackend()
    }

    @After
    fun stop() = server.stop()

    /**
     * The app id is the last path segment of the API base, so "no-such-app" and "blocked-app" get
     * different answers from the same backend.
     */
    private fun provider(appId: String) =
        ConfigurationProvider(ApiConfig("https://gdpr-wrapper.privacymanager.io/gdpr/$appId/"), preferences, storage,
            LRPrivacyManagerConfig(appId, fallback))

    /**
     * Polls every 20 ms for up to 5 s until the stored version equals [version], so reads do not
     * depend on when a store call finishes writing; withTimeout throws if the version never
     * appears. Passing null would end the loop on empty storage and then fail at the `!!`.
     */
    private fun stored(version: Int?): Configuration = runBlocking {
        withTimeout(5000) {
            while (storage.getConfiguration()?.configurationVersion != version) delay(20)
            storage.getConfiguration()!!
        }
    }

    @Test
    fun fetchedConfigurationIsStoredAndAVersionChangeReported() = runBlocking {
        // Storing version 2 first is what makes the fetched version 3 count as a change at the
        // last assertion.
        storage.storeConfiguration(Configuration(appId = "demo-app", configurationVersion = 2))
        stored(2)
        val provider = provider("demo-app")
        assertTrue(provider.fetchConfiguration())
        assertEquals(3, provider.configuration?.configurationVersion)
        assertEquals("Accept all", provider.configuration?.localization?.en?.acceptAll)
        // 31536000 seconds is 365 × 86400, one year until the consent is asked again after an
        // accept.
        assertEquals(31536000L, stored(3).redisplayAfter?.accept)
        assertTrue(preferences.isConfigChanged())
    }

    @Test
    fun firstFetchReportsNoChangeAndFillsDefaults() = runBlocking {
        val provider = provider("demo-app")
        // With no provider configuration and nothing in storage, the fetch is the first one, so no
        // change is reported.
        provider.configuration = null
        assertTrue(provider.fetchConfiguration())
        assertFalse(preferences.isConfigChanged())
        assertEquals("en", stored(3).defaultLocale)
    }

    @Test
    fun unknownOrBlockedAppFallsBackAndFails() = runBlocking {
        // An app the backend does not know: the fetch returns false, the provider keeps the
        // fallback, and the fallback's version 1 is stored.
        val unknown = provider("no-such-app")
        assertFalse(unknown.fetchConfiguration())
        assertEquals("fallback", unknown.configuration?.appId)
        stored(1)

        // Once version 7 is stored, a failing fetch keeps that version instead of the fallback.
        storage.storeConfiguration(Configuration(appId = "demo-app", configurationVersion = 7))
        stored(7)
        val blocked = provider("blocked-app")
        assertFalse(blocked.fetchConfiguration())
        assertEquals(7, blocked.configuration?.configurationVersion)
    }

    @Test
    fun offlineKeepsTheStoredConfiguration() = runBlocking {
        storage.storeConfiguration(Configuration(appId = "demo-app", configurationVersion = 5))
        stored(5)
        // Offline, the fetch still returns true and the provider keeps stored version 5.
        backendOffline()
        val provider = provider("demo-app")
        assertTrue(provider.fetchConfiguration())
        assertEquals(5, provider.configuration?.configurationVersion)
    }

    @Test
    fun storageRoundTripsAConfiguration() = runBlocking {
        // Storage starts empty in every test because Robolectric gives each test a new
        // application.
        assertNull(storage.getConfiguration())
        val configuration = Configuration(appId = "a", configurationVersion = 9, supportedLocales = listOf("en", "de"))
        storage.storeConfiguration(configuration)
        assertEquals(configuration, stored(9))
    }
}
