/*
 * Checks TranslationsProvider: checkTranslations fetches one language's vendor-list translation
 * and joins it to the ones the provider already has, while getLocalization and getTopics pick a
 * configuration's texts by language code. Each test starts a fresh backend and provider.
 */
package translations

import android.content.Context
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import backend.startBackend
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.model.configuration.LangTopic
import com.selmemex.mobilesdk.model.configuration.Localization
import com.selmemex.mobilesdk.model.configuration.Topics
import consent.LocalStore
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

@RunWith(RobolectricTestRunner::class)
class TranslationsProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Set by startBackend before each test and stopped after it.
     */
    private lateinit var server: BackendServer
    private val configuration = Configuration(supportedLocales = listOf("en", "de-AT", "fr"))

    @Before
    fun start() {
        server = startBackend()
    }

    @After
    fun stop() = server.stop()

    /**
     * Each call builds a new provider with its own LocalStore over the test context.
     */
    private fun provider() = TranslationsProvider(ApiConfig("https://vendors.privacymanager.io/"), LocalStore(context))

    @Test
    fun onlineTranslationJoinsTheShippedOnes() = runBlocking {
        val provider = provider()
        // The German translation is fetched online and joined: its version 150 sits beside French
        // at 140, and en is expected not to be among them.
        assertTrue(provider.checkTranslations(configuration, "de"))
        val translations = provider.getTranslations()!!
        assertEquals(150, translations["de"]?.vendorListVersion)
        assertEquals(140, translations["fr"]?.vendorListVersion)
        assertEquals("Werbeleistung messen", translations["de"]?.purposesList?.get(6)?.name)
        assertFalse("en" in translations)
    }

    @Test
    fun languageWithoutAnOnlineTranslationFails() = runBlocking {
        val provider = provider()
        // No French translation is online, so the check fails, yet the French entry at 140 stays;
        // en is expected to pass.
        assertFalse(provider.checkTranslations(configuration, "fr"))
        assertEquals(140, provider.getTranslations()!!["fr"]?.vendorListVersion)
        assertTrue(provider.checkTranslations(configuration, "en"))
    }

    @Test
    fun unknownLanguagesFallBackToEnglish() {
        val english = LangLocalization(acceptAll = "Accept all")
        val german = LangLocalization(acceptAll = "Alle akzeptieren")
        val withTexts = Configuration(
            localization = Localization(en = english, de = german),
            topics = Topics(en = listOf(LangTopic("Who we are"))),
        )
        // de matches its own entry and the unknown xx falls back to English, but fr is expected to
        // give null, not English.
        assertEquals(german, TranslationsProvider.getLocalization("de", withTexts))
        assertEquals(english, TranslationsProvider.getLocalization("xx", withTexts))
        assertNull(TranslationsProvider.getLocalization("fr", withTexts))
        // Topics fall back to English the same way, and a null configuration gives null.
        assertEquals("Who we are", TranslationsProvider.getTopics("xx", withTexts)?.single()?.title)
        assertNull(TranslationsProvider.getTopics("de", null))
    }
}
