package com.selmemex.mobilesdk.model.configuration

/**
 * The UI settings the consent screens are drawn with: the colours, buttons and logo of one theme ([UiModeConfig]),
 * with the defaults filled in.
 */
data class UiConfig(
    val isDarkMode: Boolean = false,
    val backgroundColor: String? = null,
    val headerColor: String? = null,
    val tabTitleFontColor: String? = null,
    val paragraphFontColor: String? = null,
    val accentFontColor: String? = null,
    val navigationLinkFontColor: String? = null,
    val acceptButton: ButtonConfig? = null,
    val saveAndExitButton: ButtonConfig? = null,
    val denyButton: ButtonConfig? = null,
    val manageSettingsBtn: ButtonConfig? = null,
    val headerLogoUrl: String? = null,
    /** The logo's description for accessibility ("" when there is none). */
    val headerLogoDescription: String? = null,
    val secondaryBackgroundColor: String? = null,
)
