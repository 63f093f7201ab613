package translations

import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration

/** Provides the purpose translations for the languages of a configuration. */
abstract class BaseTranslationsProvider {
    abstract suspend fun checkTranslations(configuration: Configuration?, language: String): Boolean
}

/** The translations held, by language code (callers ask for them by method). */
fun TranslationsProvider.getTranslations(): MutableMap<String, VendorList?>? = translations
