package com.selmemex.mobilesdk.util

/** Keys, parameters and codes of the SDK. */
object Constants {

    /** The IAB TCF v2 keys, as the TCF specification names them, kept in the default shared preferences. */
    enum class IabKey(private val key: String) {
        IABTCF_CMP_SDK_ID_KEY("IABTCF_CmpSdkID"),
        IABTCF_CMP_SDK_VERSION_KEY("IABTCF_CmpSdkVersion"),
        IABTCF_POLICY_VERSION_KEY("IABTCF_PolicyVersion"),
        IABTCF_GDPR_APPLIES_KEY("IABTCF_gdprApplies"),
        IABTCF_PUBLISHER_CC_KEY("IABTCF_PublisherCC"),
        IABTCF_PURPOSE_ONE_TREATMENT_KEY("IABTCF_PurposeOneTreatment"),
        IABTCF_USE_NON_STANDARD_STACKS_KEY("IABTCF_UseNonStandardStacks"),
        IABTCF_TC_STRING_KEY("IABTCF_TCString"),
        IABTCF_VENDOR_CONSENTS_KEY("IABTCF_VendorConsents"),
        IABTCF_VENDOR_LEGITIMATE_INTERESTS_KEY("IABTCF_VendorLegitimateInterests"),
        IABTCF_PURPOSE_CONSENTS_KEY("IABTCF_PurposeConsents"),
        IABTCF_PURPOSE_LEGITIMATE_INTERESTS_KEY("IABTCF_PurposeLegitimateInterests"),
        IABTCF_SPECIAL_FEATURES_OPT_INS_KEY("IABTCF_SpecialFeaturesOptIns"),
        IABTCF_PUBLISHER_CONSENT_KEY("IABTCF_PublisherConsent"),
        IABTCF_PUBLISHER_LEGITIMATE_INTERESTS_KEY("IABTCF_PublisherLegitimateInterests"),
        IABTCF_PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY("IABTCF_PublisherCustomPurposesConsents"),
        IABTCF_PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY("IABTCF_PublisherCustomPurposesLegitimateInterests"),
        IABTCF_ADDTL_CONSENT_KEY("IABTCF_AddtlConsent");

        fun getKey() = key
    }

    /** The SDK's own keys. */
    enum class SdkKey(private val key: String) {
        LR_TC_STRING_KEY("LR_TCString"),
        CONFIG_VERSION("LR_TCF_configVersion"),
        LAST_SHOWN_TIME("LR_lastShownTime"),
        LIVE_RAMP_AUDIT_ID_KEY("LR_auditId"),
        APP_ID_TIME("LR_appIdTime"),
        LAST_ACTIVE_DAY("LR_lastActiveDay"),
        CONFIG_FETCHED("LR_configFetched"),
        GVL_FETCHED("LR_gvlFetched"),
        IDENTIFYING_VALUE("LR_identifyingValue"),
        NEXT_DISPLAY("LR_nextDisplay"),
        VENDOR_CHANGED("LR_vendorChanged"),
        CONFIG_CHANGED("LR_configChanged"),
        CONSENT_RATES("LR_consentRates"),
        PUBLISHER_CUSTOM_STRING("LR_publisherCustomString");

        fun getKey() = key
    }

    /** The consent parameters appended to URLs, in this order. */
    @Suppress("EnumEntryName")
    enum class QueryParam {
        IABTCF_TCString, LR_TCString, IABTCF_AddtlConsent, LR_lastShownTime, LR_auditId, LR_daily_active_users, LR_TCF_configVersion;

        fun getPrefix() = "$name="
    }

    /** The HTTP status codes the SDK tells apart. */
    enum class ResponseCode(val code: Int) { OK(200), FORBIDDEN(403), NOT_FOUND(404) }

    /** The CMP version written into TC strings. */
    fun getCmpVersion(): Int = 1
}
