/*
 * Loads vendor-list translations for a configuration's supported locales and for one selected
 * language, and keeps them in a map keyed by language. checkTranslations runs on the IO dispatcher
 * and starts two jobs at once inside a supervisor scope: the bundled per-locale lists, which are
 * written to the map as they load, and a network fetch for the selected language. The network
 * result is stored only after both jobs finish. The companion functions pick a configuration's
 * texts or topics for a language by reading the field named after the language code, and fall back
 * to English when that read throws.
 */
package translations

import android.annotation.SuppressLint
import api.RetrofitClient
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.model.configuration.LangTopic
import com.selmemex.mobilesdk.model.configuration.Localization
import com.selmemex.mobilesdk.model.configuration.Topics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import loader.VendorListLoader
import app.consent2.logDebug
import app.consent2.logError
import app.consent2.logInfo
import app.consent2.logWarning
import java.util.Locale

class TranslationsProvider(
    val retrofitClient: RetrofitClient,
    private val listLoader: VendorListLoader?
) : BaseTranslationsProvider() {

    /**
     * Bundled lists are keyed by their two-letter lowercase code, and the selected language by its
     * full string. A null value marks a locale that the loader could not supply.
     */
    var translations: MutableMap<String, VendorList?>? = mutableMapOf()
        private set

    private suspend fun loadFallbackTranslations(configuration: Configuration?) {
        logDebug(this, "Loading fallback translations...")

        configuration?.supportedLocales?.forEach {
            // For example, "de-DE" gives "de" and "FR" gives "fr". Codes that reduce to "en" get
            // no entry.
            val languageCode: String =
                if (it.length > 2) it.substring(0, 2).lowercase(Locale.getDefault()) else it.lowercase(Locale.getDefault())
            if (languageCode != "en") {
                val vendorList =
                    listLoader?.loadVendorList("purposes-%s.json".format(languageCode))?.apply {
                        parseVendorList()
                    }
                // put overwrites, so "de-DE" and "de-AT" end up sharing one "de" entry.
                translations?.put(languageCode, vendorList)
            }
        }

        logDebug(this, "Loading fallback translations finished.")
    }

    private suspend fun getOnlineTranslations(language: String): VendorList? {
        if (language == "en") {
            return null
        }
        logInfo(this, "Fetching selected language translations...")
        return try {
            // Unlike the bundled path, the code is cut to two characters but not lowercased. A
            // failed HTTP response and a thrown exception both give null.
            val langCode = if (language.length > 2) language.substring(0, 2) else language
            val localizationResponse = retrofitClient.getApiService().getTranslations(langCode)
            logDebug(this, "Localization: $localizationResponse")
            if (localizationResponse.isSuccessful) {
                localizationResponse.body()?.apply {
                    parseVendorList()
                }
            } else {
                logWarning(this, "Fetching selected language error. " + localizationResponse.message())
                null
            }
        } catch (e: Exception) {
            logWarning(this, "Fetching selected language error. $e")
            null
        }
    }

    /**
     * Returns true for exactly "en" without storing anything. Returns false when the remote list
     * is missing or when either job throws.
     */
    override suspend fun checkTranslations(configuration: Configuration?, language: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // In a supervisor scope a failed child reaches the catch below through await()
                // and does not cancel the whole call.
                supervisorScope {
                    val fallbackTranslations = async {
                        loadFallbackTranslations(configuration)
                    }
                    val remoteTranslations = async {
                        getOnlineTranslations(language)
                    }
                    // Awaiting the bundled loads first rethrows any error they hit before the
                    // remote result is used, and that error ends in the catch.
                    fallbackTranslations.await()
                    val vendorList = remoteTranslations.await()
                    if (language != "en") {
                        // The bundled lists stay in the map even when this returns false.
                        if (vendorList == null) {
                            return@supervisorScope false
                        }
                        // This is stored under the full language string, so "de-DE" here and "de"
                        // from the bundled files are separate keys.
                        translations?.put(language, vendorList)
                    }
                    return@supervisorScope true
                }
            } catch (e: Exception) {
                logWarning(this, "Error occurred while getting translations. $e")
                return@withContext false
            }
        }

    companion object {

        /** The texts of a newly loaded configuration: its English ones, or else the current ones. */
        fun create(current: LangLocalization?, configuration: Configuration): LangLocalization? =
            configuration.localization?.en ?: current

        @SuppressLint("DefaultLocale")
        fun getLocalization(
            selectedLanguage: String,
            configuration: Configuration?
        ): LangLocalization? {
            return try {
                if (configuration != null) {
                    // A null localization makes let skip the read and the function return null,
                    // not the English texts.
                    configuration.localization?.let {
                        // The language code is the name of the field to read
                        val field =
                            it::class.java.getDeclaredField(selectedLanguage)
                        // The field is read by reflection, so a selectedLanguage that names no
                        // declared field, such as "de-DE", throws NoSuchFieldException.
                        field.isAccessible = true
                        field.get(configuration.localization) as LangLocalization?
                    }
                } else {
                    logError(this, "Localization not available.")
                    null
                }
            } catch (e: Exception) {
                logError(this, "Localization not available. " + e.localizedMessage)
                // Any failure in the read, including a wrong field name or a failed cast, returns
                // the English texts.
                configuration?.localization?.en
            }
        }

        @SuppressLint("DefaultLocale")
        fun getTopics(
            selectedLanguage: String,
            configuration: Configuration?
        ): List<LangTopic>? {
            return try {
                if (configuration != null) {
                    // This follows the same field-by-language-name scheme as getLocalization, but
                    // reads from the configuration's topics.
                    configuration.topics?.let {
                        // The language code is the name of the field to read
                        val field =
                            it::class.java.getDeclaredField(selectedLanguage)
                        field.isAccessible = true
                        field.get(configuration.topics) as List<LangTopic>?
                    }
                } else {
                    logError(this, "Topics not available.")
                    null
                }
            } catch (e: Exception) {
                logError(this, "Topics not available. " + e.localizedMessage)
                // When the read throws, the English topics are returned. A null topics object
                // instead returns null from the let above.
                configuration?.topics?.en
            }
        }
    }
}
