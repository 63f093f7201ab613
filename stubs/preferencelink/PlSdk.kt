/*
 * Stand-in for the preference-link SDK, a separate SDK that cannot be had here: only what this project calls.
 */
package preferencelink

import android.content.Context
import androidx.preference.PreferenceManager
import listener.PlSdkInitListener
import network.ApiConfig
import privacy.sync.PreferenceLinkHelper
import privacy.sync.PreferenceLinkService
import storage.PreferenceStorage

/**
 * The preference-link SDK. initialize gives PreferenceLinkHelper its service and the app's default preferences
 * (where the consent strings are kept); the API key goes with each sync request.
 */
object PlSdk {
    @JvmStatic
    fun initialize(context: Context, listener: PlSdkInitListener) {
        PreferenceLinkHelper.preferences = PreferenceStorage(PreferenceManager.getDefaultSharedPreferences(context.applicationContext))
        PreferenceLinkHelper.service = PreferenceLinkService(ApiConfig(PreferenceLinkService.URL))
        listener.onInitialized(true, null)
    }
}
