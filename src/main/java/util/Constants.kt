package util

object Constants {
    /**
     * Preference keys of the consent strings and what goes with them. The `_KEY` values name the same data in a
     * preference-link subject, which keeps each value under its preference key.
     */
    enum class PreferenceKey(private val value: String) {
        IAB_TC_STRING_KEY("IABTCF_TCString"),
        IAB_TC_STRING("IABTCF_TCString"),
        LR_TC_STRING_KEY("LR_TCString"),
        LR_TC_STRING("LR_TCString"),
        IABTCF_ADDTLCONSENT_KEY("IABTCF_AddtlConsent"),
        IABTCF_ADDTLCONSENT("IABTCF_AddtlConsent"),
        LIVE_RAMP_TCF_CONFIG_VERSION_KEY("LR_TCF_configVersion"),
        LIVE_RAMP_TCF_CONFIG_VERSION("LR_TCF_configVersion"),
        LAST_SYNC_TIME("LR_lastSyncTime");

        fun key(): String = value
    }
}
