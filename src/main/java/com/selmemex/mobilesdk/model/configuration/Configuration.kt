package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

/**
 * The SDK configuration of one app, as the configuration service serves it and ConfigurationStorage keeps it.
 */
@Serializable
data class Configuration(
    var appId: String? = null,
    var configurationVersion: Int? = null,
    var cmpId: Int? = null,
    var logging: Boolean? = null,
    var preferenceLink: PreferenceLinkSettings? = null,
    var geoTargeting: GeoTargeting? = null,
    var consentDataConfig: ConsentDataConfig? = null,
    var suppressUserInterface: Boolean? = null,
    var automaticallyDisplayConsentWall: Boolean? = null,
    var displayNotice: Boolean? = null,
    var defaultLocale: String? = null,
    var supportedLocales: List<String>? = null,
    var redisplayAfter: RedisplayAfter? = null,
    var uiConfig: UiConfigTypes? = null,
    var localization: Localization? = null,
    var topics: Topics? = null,
) {
    companion object {
        /** Values the rules rely on, filled in where the served configuration leaves them out. */
        fun setDefaultValues(configuration: Configuration) {
            with(configuration) {
                if (defaultLocale.isNullOrEmpty()) defaultLocale = "en"
                val redisplay = redisplayAfter ?: RedisplayAfter()
                redisplayAfter = redisplay.copy(
                    vendorChange = redisplay.vendorChange ?: DEFAULT_REDISPLAY_SECONDS,
                    configChange = redisplay.configChange ?: DEFAULT_REDISPLAY_SECONDS,
                    accept = redisplay.accept ?: DEFAULT_REDISPLAY_SECONDS,
                    reject = redisplay.reject ?: DEFAULT_REDISPLAY_SECONDS,
                )
            }
        }

        /** 390 days, the longest a consent is kept. */
        private const val DEFAULT_REDISPLAY_SECONDS = 390L * 24 * 60 * 60
    }
}

@Serializable
data class PreferenceLinkSettings(
    val enabled: Boolean? = null,
    val apiKey: String? = null,
    val identifyingField: String? = null,
    val timeoutOption: String? = null,
    val timeoutValue: Long? = null,
)

@Serializable
data class GeoTargeting(
    val allCountries: Boolean? = null,
    val countries: List<String>? = null,
    val includeSelection: Boolean? = null,
)

@Serializable
data class ConsentDataConfig(
    val purposeOneTreatment: Boolean? = null,
    val publisher: PublisherConfiguration? = null,
)

/** The publisher's own settings for the TC string and its publisher purposes. */
@Serializable
data class PublisherConfiguration(
    val countryCode: String? = null,
    val purposes: List<Int>? = null,
    val legitimateInterests: List<Int>? = null,
)

/** Seconds after which the notice is shown again, per reason. */
@Serializable
data class RedisplayAfter(
    val vendorChange: Long? = null,
    val configChange: Long? = null,
    val accept: Long? = null,
    val reject: Long? = null,
)
