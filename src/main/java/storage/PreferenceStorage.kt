package storage

import android.content.SharedPreferences

/** The preferences the preference-link sync reads the local consent from and writes the server's into. */
class PreferenceStorage(val sharedPreferences: SharedPreferences) {
    fun putString(preferences: SharedPreferences, key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
