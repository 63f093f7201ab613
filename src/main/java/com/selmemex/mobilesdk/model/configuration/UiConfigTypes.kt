/*
 * Serializable UI settings from Configuration.uiConfig. There is one UiModeConfig per theme
 * (darkMode, normalMode) and one GlobalUiConfig of switches that both themes share. Colours are
 * kept as strings such as "#ff8b00" and buttons as ButtonConfig. A button the configuration leaves
 * out falls back to ButtonConfig.DefaultButton, whose look depends on isDarkMode.
 */
package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

/** The UI settings of the configuration: one set of colours per theme and the settings both share. */
@Serializable
data class UiConfigTypes(
    val darkMode: UiModeConfig? = null,
    val normalMode: UiModeConfig? = null,
    val globalUiConfig: GlobalUiConfig? = null,
)

/**
 * The colours, logo and buttons of one theme; every field may be null, and UiConfig is the form
 * with the defaults filled in.
 */
@Serializable
data class UiModeConfig(
    val headerLogoUrl: String? = null,
    val backgroundColor: String? = null,
    val headerColor: String? = null,
    val tabTitleFontColor: String? = null,
    val paragraphFontColor: String? = null,
    val accentFontColor: String? = null,
    val navigationLinkFontColor: String? = null,
    val secondaryBackgroundColor: String? = null,
    val acceptButton: ButtonConfig? = null,
    val saveAndExitButton: ButtonConfig? = null,
    val denyButton: ButtonConfig? = null,
    val manageSettingsBtn: ButtonConfig? = null,
)

/**
 * Dialog, logo, font and visibility switches; each is null where the configuration leaves it out.
 */
@Serializable
data class GlobalUiConfig(
    val acceptAllDialogEnabled: Boolean? = null,
    val denyAllDialogEnabled: Boolean? = null,
    val saveAndExitDialogEnabled: Boolean? = null,
    val closeDialogEnabledOnNotice: Boolean? = null,
    val closeDialogEnabledOnManager: Boolean? = null,
    val headerShowLogo: Boolean? = null,
    val androidCustomFont: AndroidCustomFont? = null,
    val rejectAllFirstLayerVisibility: Boolean? = null,
    val rejectAllSecondLayerVisibility: Boolean? = null,
    val backToNoticeVisibility: Boolean? = null,
)

/**
 * Names of the fonts for the regular, bold and semi-bold text.
 */
@Serializable
data class AndroidCustomFont(
    val androidRegularFontName: String? = null,
    val androidBoldFontName: String? = null,
    val androidSemiBoldFontName: String? = null,
)

/**
 * The arguments are given in order: text colour, background colour, stroke colour and whether the
 * button shows a shadow.
 */
@Serializable
data class ButtonConfig(
    val textColor: String? = null,
    val bgColor: String? = null,
    val strokeColor: String? = null,
    val showShadow: Boolean? = null,
) {
    /** The buttons used where the configuration gives none: filled accept, outlined others. */
    object DefaultButton {
        /**
         * White text on an orange fill with an orange stroke; the shadow is shown only in light
         * mode.
         */
        fun getAcceptButton(isDarkMode: Boolean) = ButtonConfig("#ffffff", "#ff8b00", "#ff8b00", !isDarkMode)

        /**
         * The save, deny and manage buttons all share the outlined look, and each call builds a
         * new instance.
         */
        fun getSaveAndExitButton(isDarkMode: Boolean) = outlined(isDarkMode)

        fun getDenyButton(isDarkMode: Boolean) = outlined(isDarkMode)

        fun getManageSettingsButton(isDarkMode: Boolean) = outlined(isDarkMode)

        /**
         * Dark mode gives white text on black; light mode gives dark grey text on white. Both have
         * an orange stroke and no shadow.
         */
        private fun outlined(isDarkMode: Boolean) =
            ButtonConfig(if (isDarkMode) "#ffffff" else "#4a4949", if (isDarkMode) "#000000" else "#ffffff", "#ff8b00", false)
    }
}
