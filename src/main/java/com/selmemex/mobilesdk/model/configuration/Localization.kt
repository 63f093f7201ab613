/*
 * Serializable holders for the configuration's texts, read from Configuration's localization and
 * topics fields. Each class has one nullable field per supported language code (en, de, fr, es,
 * it, nl, pl, pt), so a language outside these eight has nowhere to go. Every field defaults to
 * null, so a key the served JSON leaves out deserializes as null rather than failing. The consent
 * screens read LangLocalization through ConsentConfigManager.localization, and
 * PrivacyInformationScreen reads the topic list through TranslationsProvider.getTopics.
 */
package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

/** The UI texts, one field per language code (read by name). */
@Serializable
data class Localization(
    val en: LangLocalization? = null,
    val de: LangLocalization? = null,
    val fr: LangLocalization? = null,
    val es: LangLocalization? = null,
    val it: LangLocalization? = null,
    val nl: LangLocalization? = null,
    val pl: LangLocalization? = null,
    val pt: LangLocalization? = null,
)

/** The topics shown on the privacy information screen, one field per language code. */
@Serializable
data class Topics(
    val en: List<LangTopic>? = null,
    val de: List<LangTopic>? = null,
    val fr: List<LangTopic>? = null,
    val es: List<LangTopic>? = null,
    val it: List<LangTopic>? = null,
    val nl: List<LangTopic>? = null,
    val pl: List<LangTopic>? = null,
    val pt: List<LangTopic>? = null,
)

/**
 * One entry of the privacy information screen: PrivacyInformationScreen shows the title in bold
 * and the description below it, padded 24 pixels at the bottom. A null title or description still
 * adds its view, which is then empty.
 */
@Serializable
data class LangTopic(val title: String? = null, val description: String? = null)

/** The texts of the consent screens in one language. */
@Serializable
data class LangLocalization(
    val noticeText: String? = null,
    val acceptAll: String? = null,
    val acceptAllDescription: String? = null,
    val accept: String? = null,
    val cancel: String? = null,
    val denyAll: String? = null,
    val denyAllDescription: String? = null,
    val deny: String? = null,
    val ok: String? = null,
    val exitButtonBoxTitle: String? = null,
    val exitButtonBoxDescription: String? = null,
    val backButtonDialogTitle: String? = null,
    val backButtonDialogBody: String? = null,
    val backButtonDialogButton: String? = null,
    val manageVendors: String? = null,
    val manageSettings: String? = null,
    val privacyInformation: String? = null,
    val saveAndExit: String? = null,
    val backToNotice: String? = null,
    val accessibilityVendors: String? = null,
    val accessibilityCustomize: String? = null,
    val accessibilityReject: String? = null,
    val accessibilityInformationModule: String? = null,
    val accessibilitySave: String? = null,
    val accessibilityBack: String? = null,
    val accessibilityAccept: String? = null,
    val accessibilityWindow: String? = null,
    val accessibilityClose: String? = null,
)
