package consent

import android.content.SharedPreferences
import com.selmemex.mobilesdk.util.Constants.IabKey
import com.selmemex.mobilesdk.util.Constants.SdkKey

/** The consent store's name where the consent requirement rules and the TCF API read it. */
typealias ConsentStorage = ConsentPreferences

/**
 * The consent store. The IAB TCF values and the consent strings go to [preferences] (the app's default shared
 * preferences, where the TCF specification has vendors read them); the SDK's own state goes to [sdkPreferences]
 * (the file "com.selmemex.mobilesdk.preferences"), or to [preferences] when there is none.
 */
class ConsentPreferences(
    private val preferences: SharedPreferences,
    sdkPreferences: SharedPreferences?,
) : ConfigurationChangeListener {
    private val sdk: SharedPreferences = sdkPreferences ?: preferences

    private fun SharedPreferences.string(key: String): String? = getString(key, null)
    private fun SharedPreferences.int(key: String): Int? = if (contains(key)) getInt(key, 0) else null
    private fun SharedPreferences.long(key: String): Long? = if (contains(key)) getLong(key, 0L) else null
    private fun SharedPreferences.put(key: String, value: Any?) = edit().apply {
        when (value) {
            null -> remove(key)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()

    fun getTcString(): String? = preferences.string(IabKey.IABTCF_TC_STRING_KEY.getKey())
    fun setTcString(value: String?) = preferences.put(IabKey.IABTCF_TC_STRING_KEY.getKey(), value)
    fun getLrTcString(): String? = preferences.string(SdkKey.LR_TC_STRING_KEY.getKey())
    fun setLrTcString(value: String?) = preferences.put(SdkKey.LR_TC_STRING_KEY.getKey(), value)
    fun getAdditionalConsent(): String? = preferences.string(IabKey.IABTCF_ADDTL_CONSENT_KEY.getKey())
    fun setAdditionalConsent(value: String?) = preferences.put(IabKey.IABTCF_ADDTL_CONSENT_KEY.getKey(), value)

    fun getGdprApplies(): Int? = preferences.int(IabKey.IABTCF_GDPR_APPLIES_KEY.getKey())
    fun setGdprApplies(value: Int) = preferences.put(IabKey.IABTCF_GDPR_APPLIES_KEY.getKey(), value)
    fun getCmpId(): Int? = preferences.int(IabKey.IABTCF_CMP_SDK_ID_KEY.getKey())
    fun getUseNonStandardStacks(): Int? = preferences.int(IabKey.IABTCF_USE_NON_STANDARD_STACKS_KEY.getKey())
    fun getPublisherCC(): String? = preferences.string(IabKey.IABTCF_PUBLISHER_CC_KEY.getKey())
    fun getPurposeOneTreatment(): Int? = preferences.int(IabKey.IABTCF_PURPOSE_ONE_TREATMENT_KEY.getKey())
    fun getPurposeConsents(): String? = preferences.string(IabKey.IABTCF_PURPOSE_CONSENTS_KEY.getKey())
    fun getPurposeLegitimateInterests(): String? = preferences.string(IabKey.IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY.getKey())
    fun getVendorConsents(): String? = preferences.string(IabKey.IABTCF_VENDOR_CONSENTS_KEY.getKey())
    fun getVendorLegitimateInterests(): String? = preferences.string(IabKey.IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY.getKey())
    fun getSpecialFeatureOptIns(): String? = preferences.string(IabKey.IABTCF_SPECIAL_FEATURES_OPT_INS_KEY.getKey())
    fun getPublisherConsents(): String? = preferences.string(IabKey.IABTCF_PUBLISHER_CONSENT_KEY.getKey())
    fun getPublisherLegitimateInterests(): String? = preferences.string(IabKey.IABTCF_PUBLISHER_LEGITIMATE_INTERESTS_KEY.getKey())
    fun getPublisherCustomConsents(): String? = preferences.string(IabKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY.getKey())
    fun getPublisherCustomLegitimateInterests(): String? =
        preferences.string(IabKey.IABTCF_PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY.getKey())
    fun getPublisherCustomString(): String? = sdk.string(SdkKey.PUBLISHER_CUSTOM_STRING.getKey())

    /** Stores each given IABTCF key (or removes it when the value is null). */
    fun setIabValues(values: Map<IabKey, Any?>) = values.forEach { (key, value) -> preferences.put(key.getKey(), value) }

    /** The CMP id and version, the policy version, the publisher country and the non-standard-stacks flag. */
    fun setCmpInfo(cmpId: Int?, cmpVersion: Int, policyVersion: Int?, publisherCC: String, useNonStandardStacks: Int) =
        setIabValues(mapOf(
            IabKey.IABTCF_CMP_SDK_ID_KEY to cmpId,
            IabKey.IABTCF_CMP_SDK_VERSION_KEY to cmpVersion,
            IabKey.IABTCF_POLICY_VERSION_KEY to policyVersion,
            IabKey.IABTCF_PUBLISHER_CC_KEY to publisherCC,
            IabKey.IABTCF_USE_NON_STANDARD_STACKS_KEY to useNonStandardStacks,
        ))

    fun getConfigVersion(): Int? = preferences.int(SdkKey.CONFIG_VERSION.getKey())
    fun setConfigurationVersion(version: Int) = preferences.put(SdkKey.CONFIG_VERSION.getKey(), version)
    fun getLastShownTime(): Long? = preferences.long(SdkKey.LAST_SHOWN_TIME.getKey())
    fun setLastShownTime(time: Long) = preferences.put(SdkKey.LAST_SHOWN_TIME.getKey(), time)

    fun getAuditId(): String? = sdk.string(SdkKey.LIVE_RAMP_AUDIT_ID_KEY.getKey())
    fun setConsentId(id: String) = sdk.put(SdkKey.LIVE_RAMP_AUDIT_ID_KEY.getKey(), id)
    fun getAppIdTime(): String? = sdk.string(SdkKey.APP_ID_TIME.getKey())
    fun setAppIdTime(time: String) = sdk.put(SdkKey.APP_ID_TIME.getKey(), time)
    fun setConfigFetched(fetched: Boolean) = sdk.put(SdkKey.CONFIG_FETCHED.getKey(), fetched)
    fun setGvlFetched(fetched: Boolean) = sdk.put(SdkKey.GVL_FETCHED.getKey(), fetched)
    /** The preference-link user, an empty string where none is stored. */
    fun getIdentifyingValue(): Any = getStoredIdentifyingValue() ?: ""
    fun getStoredIdentifyingValue(): Any? = sdk.all[SdkKey.IDENTIFYING_VALUE.getKey()]
    fun setIdentifyingValue(value: Any?) = sdk.put(SdkKey.IDENTIFYING_VALUE.getKey(), value)

    /** The day of the year the daily-active-users event was last sent, -1 for none. */
    fun getLastActiveDay(): Int = sdk.int(SdkKey.LAST_ACTIVE_DAY.getKey()) ?: -1
    fun setLastActiveDay(day: Int) = sdk.put(SdkKey.LAST_ACTIVE_DAY.getKey(), day)
    fun getConsentRatesValue(): String? = sdk.string(SdkKey.CONSENT_RATES.getKey())
    fun setConsentRatesValue(value: String?) = sdk.put(SdkKey.CONSENT_RATES.getKey(), value)

    /** When the notice is due again (ms since the epoch), 0 for not set. */
    fun getNextDisplay(): Long = sdk.long(SdkKey.NEXT_DISPLAY.getKey()) ?: 0L
    fun setNextDisplay(time: Long) = sdk.put(SdkKey.NEXT_DISPLAY.getKey(), time)

    /** When consent was last given, the time the redisplay rules count from where the TC string's own is not used. */
    fun getFallbackDisplayTime(): Long = getLastShownTime() ?: 0L
    fun isVendorChanged(): Boolean = sdk.getBoolean(SdkKey.VENDOR_CHANGED.getKey(), false)
    fun setVendorChanged(changed: Boolean) = sdk.put(SdkKey.VENDOR_CHANGED.getKey(), changed)
    fun isConfigChanged(): Boolean = sdk.getBoolean(SdkKey.CONFIG_CHANGED.getKey(), false)
    fun isAccepted(): Boolean = getConsentRatesValue() == ACCEPTED
    fun isRejected(): Boolean = getConsentRatesValue() == REJECTED

    override fun onConfigurationVersionChanged(changed: Boolean) = sdk.put(SdkKey.CONFIG_CHANGED.getKey(), changed)

    fun removeKeys(keys: Set<String>) {
        preferences.edit().apply { keys.forEach { remove(it) } }.apply()
        sdk.edit().apply { keys.forEach { remove(it) } }.apply()
    }

    /** The consent strings and the choice they hold. */
    fun clearConsent() = removeKeys(setOf(
        IabKey.IABTCF_TC_STRING_KEY.getKey(), SdkKey.LR_TC_STRING_KEY.getKey(), IabKey.IABTCF_ADDTL_CONSENT_KEY.getKey(),
        SdkKey.LAST_SHOWN_TIME.getKey(), SdkKey.CONSENT_RATES.getKey(), SdkKey.NEXT_DISPLAY.getKey(),
    ))

    /** The per-vendor and per-purpose values, and the publisher restrictions. */
    fun clearVendorConsents() = removeKeys(preferences.all.keys.filter { it.startsWith(PUBLISHER_RESTRICTIONS_PREFIX) }.toSet() +
        listOf(IabKey.IABTCF_VENDOR_CONSENTS_KEY, IabKey.IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY, IabKey.IABTCF_PURPOSE_CONSENTS_KEY,
            IabKey.IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY, IabKey.IABTCF_SPECIAL_FEATURES_OPT_INS_KEY).map { it.getKey() })

    /** The fetch flags and times, so that the next start fetches everything again. */
    fun clearCache() = removeKeys(setOf(SdkKey.APP_ID_TIME.getKey(), SdkKey.CONFIG_FETCHED.getKey(), SdkKey.GVL_FETCHED.getKey()))

    /** Every value of the SDK, in both files. */
    fun clearAll() = removeKeys((IabKey.values().map { it.getKey() } + SdkKey.values().map { it.getKey() }).toSet() +
        preferences.all.keys.filter { it.startsWith(PUBLISHER_RESTRICTIONS_PREFIX) })

    companion object {
        const val PUBLISHER_RESTRICTIONS_PREFIX = "IABTCF_PublisherRestrictions"
        const val ACCEPTED = "accepted"
        const val REJECTED = "rejected"
    }
}
