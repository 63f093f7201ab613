/*
 * Hosts the consent manager screens. On creation it requests the vendor list and the configuration
 * in parallel. When both handlers have stored their data in ConsentConfigManager, it styles the
 * header and the three bottom buttons and starts navigation. A destination listener relabels and
 * rebinds the navigation links and the first and third buttons for each screen, and switches the
 * bottom bar between full and half constraint sets depending on whether deny-all is shown.
 * Accept-all, deny-all and save-and-exit can first ask for confirmation in a dialog. Each then
 * launches its consent call and finishes the activity, and the nested callbacks dispatch consent
 * events when the call completes.
 */
package com.selmemex.mobilesdk.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import callbacks.ConsentCallback
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.configuration.ButtonConfig
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.model.configuration.UiConfigTypes
import app.consent.ConsentConfigManager
import app.consent.PrivacyManagerHelper
import databinding.ParentHomeBinding
import dialogs.AuditIdDialog
import dialogs.BackButtonDialog
import extensions.isDarkMode
import extensions.isLightColor
import extensions.setBackgroundColor
import extensions.setFont
import extensions.setLinkText
import extensions.setShadow
import extensions.setStartDrawable
import extensions.setTextColor
import extensions.setTextColorButton
import extensions.setTextColorNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.consent2.logDebug
import app.consent2.logError
import app.consent2.logWarning
import results.ConsentResult
import sdk.SdkInfo
import java.net.URL
import androidx.lifecycle.lifecycleScope
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.VendorList
import event.ConsentEvent
import kotlin.jvm.internal.Ref
import translations.TranslationsProvider
import callbacks.ConfigurationCallback
import callbacks.VendorListCallback

/**
 * The activity is itself a ConsentCallback, but its onComplete does nothing. Every consent call it
 * starts passes one of the nested callback classes instead.
 */
internal class ParentHomeScreen : AppCompatActivity(), ConsentCallback {
    private lateinit var binding: ParentHomeBinding
    private var navController: NavController? = null
    /**
     * Set only by the header close button, before the save-and-exit flow starts.
     * SaveConsentCallback checks it before exitConfirmed, so a save started from the close button
     * reports EXIT_BUTTON_CLICKED rather than SAVE_AND_EXIT_BUTTON_CLICKED.
     */
    private var closeRequested = false
    /**
     * Set just before saveConsentAndExit runs, either directly when the save-and-exit dialog is
     * disabled or when the dialog is confirmed. SaveConsentCallback reads it after the save
     * completes.
     */
    private var exitConfirmed = false
    /**
     * Each of these three flags is set by its button's notify listener and is never reset. Text
     * sizes are equalized once all three are true, and again on every later notification.
     */
    private var firstButtonLaidOut = false
    private var secondButtonLaidOut = false
    private var thirdButtonLaidOut = false
    /**
     * Read from the application context in onCreate, before any data loads. It picks the dark or
     * normal mode block for buildUiConfig and for the colors of every dialog.
     */
    private var isDarkMode = false

    /**
     * Starts as true and is overwritten by ConfigurationHandler from rejectAllFirstLayerVisibility
     * before initViews runs. On the notice screen, true selects the full constraint state with
     * deny-all as the first button, and false selects the half state.
     */
    private var denyAllEnabledNotice = true

    /**
     * Same role as denyAllEnabledNotice, but for the preferences and detail screens. It is filled
     * from rejectAllSecondLayerVisibility.
     */
    private var denyAllEnabledManager = true

    /**
     * Controls whether the back-to-notice link shows on the manage preferences screen.
     * ConfigurationHandler fills it from backToNoticeVisibility, and it defaults to true.
     */
    private var backButtonVisible = true

    /**
     * Both ConstraintSets stay empty until setupConstraintStates clones them from layout
     * resources. applyConstraintState must not run before that.
     */
    private val fullStateConstraints = ConstraintSet()

    private val halfStateConstraints = ConstraintSet()

    /**
     * When false, back navigation on the manage preferences screen shows the back-button dialog
     * instead of leaving. ConfigurationHandler sets it to false only when displayNotice is false.
     */
    var backAllowed = true

    /**
     * Downloads and decodes a bitmap from the given url.
     */
    private fun downloadBitmap(url: String): Bitmap {
        // Opens the stream and decodes it, and use closes the stream even if decoding throws. The
        // network read blocks, so callers run it on Dispatchers.IO.
        return URL(url).openStream().use {
            BitmapFactory.decodeStream(it)
        }
    }

    /**
     * Builds the UI configuration for the given theme, filling in defaults for missing values.
     */
    private fun buildUiConfig(
        darkTheme: Boolean,
        uiConfig: UiConfigTypes?
    ): UiConfig {
        // The selected mode block must be present: if uiConfig or the chosen darkMode or
        // normalMode is null, the !! throws.
        val modeConfig = (if (darkTheme) uiConfig?.darkMode else uiConfig?.normalMode)!!
        // in case we have empty data by config
        val headerLogoUrl = modeConfig.headerLogoUrl
        val backgroundColor = modeConfig.backgroundColor
        val headerColor = modeConfig.headerColor
        val tabTitleFontColor = modeConfig.tabTitleFontColor
        val paragraphFontColor = modeConfig.paragraphFontColor
        val accentFontColor = modeConfig.accentFontColor
        val navigationLinkFontColor = modeConfig.navigationLinkFontColor
        val secondaryBackgroundColor = modeConfig.secondaryBackgroundColor
        // Each color left null or empty by the configuration falls back to a fixed default, and
        // some defaults depend on the theme. For example, an empty backgroundColor becomes
        // "#000000" when darkTheme is true and "#ffffff" otherwise. A missing button config is
        // replaced by the matching ButtonConfig.DefaultButton for the same theme.
        return UiConfig(
            isDarkMode = darkTheme,
            backgroundColor = if (backgroundColor.isNullOrEmpty()) {
                if (darkTheme) "#000000" else "#ffffff"
            } else backgroundColor,
            headerColor = if (headerColor.isNullOrEmpty()) "#4a4949" else headerColor,
            tabTitleFontColor = if (tabTitleFontColor.isNullOrEmpty()) "#73c06b" else tabTitleFontColor,
            paragraphFontColor = if (paragraphFontColor.isNullOrEmpty()) {
                if (darkTheme) "#ffffff" else "#737373"
            } else paragraphFontColor,
            accentFontColor = if (accentFontColor.isNullOrEmpty()) "#ff8b00" else accentFontColor,
            navigationLinkFontColor = if (navigationLinkFontColor.isNullOrEmpty()) "#ff8b00" else navigationLinkFontColor,
            acceptButton = modeConfig.acceptButton
                ?: ButtonConfig.DefaultButton.getAcceptButton(darkTheme),
            saveAndExitButton = modeConfig.saveAndExitButton
                ?: ButtonConfig.DefaultButton.getSaveAndExitButton(darkTheme),
            denyButton = modeConfig.denyButton ?: ButtonConfig.DefaultButton.getDenyButton(
                darkTheme
            ),
            manageSettingsBtn = modeConfig.manageSettingsBtn
                ?: ButtonConfig.DefaultButton.getManageSettingsButton(darkTheme),
            headerLogoUrl = if (headerLogoUrl.isNullOrEmpty()) {
                "https://i.postimg.cc/65WHLrM8/white-Logo.png"
            } else {
                headerLogoUrl
            },
            "",
            secondaryBackgroundColor = if (secondaryBackgroundColor.isNullOrEmpty()) {
                if (darkTheme) "#212121" else "#f5f5f5"
            } else secondaryBackgroundColor
        )
    }

    /**
     * Function that initializes the navigation and the button listeners.
     */
    private fun setupListeners() {
        // Puts the bottom bar in the notice-screen layout before navigation starts. The
        // destination listener then re-applies the state for each screen. This needs the
        // ConstraintSets cloned first, which initViews does.
        applyConstraintState(denyAllEnabledNotice)
        setupNavController()

        // The second button is accept-all on every screen. Its label is set once in
        // applyVariables, and the destination listener never rebinds it.
        binding.clHomeScreenNavigation.pmSecondTv.setOnClickListener {
            showAcceptAllDialog()
        }

        // The flag is set before the dialog decides anything, so SaveConsentCallback can tell a
        // close-button exit from the save-and-exit button.
        binding.pmHsHeaderLayout.pmHsCloseButton.setOnClickListener {
            closeRequested = true
            showSaveAndExitDialog()
        }

        // All three notify listeners run the same check. Whichever button reports last triggers
        // equalizeButtonTextSizes, so the sizes are compared only once every button has reported.
        binding.clHomeScreenNavigation.pmSecondTv.setNotifyListener {
            secondButtonLaidOut = true
            if (firstButtonLaidOut && secondButtonLaidOut && thirdButtonLaidOut) {
                equalizeButtonTextSizes()
            }
        }

        binding.clHomeScreenNavigation.pmFirstTv.setNotifyListener {
            firstButtonLaidOut = true
            if (firstButtonLaidOut && secondButtonLaidOut && thirdButtonLaidOut) {
                equalizeButtonTextSizes()
            }
        }

        binding.clHomeScreenNavigation.pmThirdTv.setNotifyListener {
            thirdButtonLaidOut = true
            if (firstButtonLaidOut && secondButtonLaidOut && thirdButtonLaidOut) {
                equalizeButtonTextSizes()
            }
        }
    }


    /**
     * A null or false acceptAllDialogEnabled accepts immediately without a dialog. If the dialog
     * is enabled but localization is null, neither the dialog nor the accept happens.
     */
    private fun showAcceptAllDialog() {
        val config = ConsentConfigManager
        val enabled = config.configuration
            ?.uiConfig
            ?.globalUiConfig
            ?.acceptAllDialogEnabled
            ?: false

        if (!enabled) {
            finishWithAcceptAll()
            return
        }

        val loc = config.localization
        if (loc != null) {
            // The dialog colors come from the raw configuration's dark or normal mode block, not
            // from the built UiConfig with its defaults. They can therefore be null.
            AuditIdDialog(
                this,
                loc.acceptAll ?: "",
                loc.acceptAllDescription ?: "",
                loc.accept ?: "",
                loc.cancel ?: "",
                markupColor = (if (isDarkMode) config.configuration?.uiConfig?.darkMode?.accentFontColor else config.configuration?.uiConfig?.normalMode?.accentFontColor),
                textColorOnMarkup = (if (isDarkMode) config.configuration?.uiConfig?.darkMode?.headerColor else config.configuration?.uiConfig?.normalMode?.headerColor),
                androidCustomFont = config.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName
                    ?: "", object : AuditIdDialog.Callback {
                    override fun onConfirmed() {
                        finishWithAcceptAll()
                    }
                }).show()
        }
    }

    /**
     * Mirrors showAcceptAllDialog, using denyAllDialogEnabled and the deny texts, and ends in
     * finishWithDenyAll.
     */
    private fun showDenyAllDialog() {
        val config = ConsentConfigManager
        val enabled = config.configuration
            ?.uiConfig
            ?.globalUiConfig
            ?.denyAllDialogEnabled
            ?: false

        if (!enabled) {
            finishWithDenyAll()
            return
        }

        val loc = config.localization
        if (loc != null) {
            AuditIdDialog(
                this,
                loc.denyAll ?: "",
                loc.denyAllDescription ?: "",
                loc.deny ?: "",
                loc.cancel ?: "",
                markupColor = (if (isDarkMode) config.configuration?.uiConfig?.darkMode?.accentFontColor else config.configuration?.uiConfig?.normalMode?.accentFontColor),
                textColorOnMarkup = (if (isDarkMode) config.configuration?.uiConfig?.darkMode?.headerColor else config.configuration?.uiConfig?.normalMode?.headerColor),
                androidCustomFont = config.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName
                    ?: "", object : AuditIdDialog.Callback {
                    override fun onConfirmed() {
                        finishWithDenyAll()
                    }
                }).show()
        }
    }

    /**
     * Save and exit button click handler. Determines if a dialog should be shown.
     */
    private fun showSaveAndExitDialog() {
        // With the dialog disabled, it saves at once. With the dialog enabled, only its confirm
        // path also calls setConsentEnabled(false) before saving.
        val config = ConsentConfigManager
        val enabled = config.configuration
            ?.uiConfig
            ?.globalUiConfig
            ?.saveAndExitDialogEnabled
            ?: false

        if (!enabled) {
            exitConfirmed = true
            saveConsentAndExit()
            return
        }

        // Unlike the accept and deny dialogs, this one is shown even when localization is null;
        // its texts then fall back to empty strings.
        AuditIdDialog(
            this,
            config.localization?.exitButtonBoxTitle ?: "",
            config.localization?.exitButtonBoxDescription ?: "",
            config.localization?.ok ?: "",
            config.localization?.cancel ?: "",
            markupColor = (if (isDarkMode) config.configuration?.uiConfig?.darkMode?.accentFontColor else config.configuration?.uiConfig?.normalMode?.accentFontColor),
            textColorOnMarkup = (if (isDarkMode) config.configuration?.uiConfig?.darkMode?.headerColor else config.configuration?.uiConfig?.normalMode?.headerColor),
            androidCustomFont = config.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName
                ?: "", object : AuditIdDialog.Callback {
                override fun onConfirmed() {
                    PrivacyManagerHelper.setConsentEnabled(false)
                    exitConfirmed = true
                    saveConsentAndExit()
                }
            }).show()
    }

    /**
     * Function to setup navigation between fragments.
     */
    private fun setupNavController() {
        // The cast throws if the fragment with that id is not a NavHostFragment. This runs from
        // initViews, after setContentView has inflated the host.
        navController =
            (supportFragmentManager.findFragmentById(R.id.lrNavigationHostFragment) as NavHostFragment).navController
        // NavController also invokes a newly added listener for the current destination, so the
        // notice screen gets its buttons as soon as this is registered. The whole body does
        // nothing while localization is null.
        navController?.addOnDestinationChangedListener { _, destination, _ ->
            val config = ConsentConfigManager
            config.localization?.let { localization ->
                when (destination.id) {
                    // On the notice screen, the first link is hidden and the second link opens the
                    // vendor page of manage preferences. The close button depends on
                    // closeDialogEnabledOnNotice.
                    R.id.noticeScreen -> {
                        applyConstraintState(denyAllEnabledNotice)
                        binding.pmHsHeaderLayout.pmHsCloseButton.visibility =
                            if (config.configuration?.uiConfig?.globalUiConfig?.closeDialogEnabledOnNotice == true) View.VISIBLE else View.INVISIBLE
                        binding.clHomeScreenNavigation.pmHsFirstNavLink.visibility = View.INVISIBLE
                        with(binding.clHomeScreenNavigation.pmHsSecondNavLink) {
                            setLinkText(this, localization.manageVendors)
                            contentDescription = localization.accessibilityVendors ?: ""
                            setStartDrawable(this, R.drawable.ic_34, 0)
                            setOnClickListener { openManageVendors() }
                        }
                        // The tint is applied only when paragraphFontColor is set, but the color
                        // parsed is navigationLinkFontColor. Index 0 of compoundDrawables is the
                        // left drawable.
                        if (!config.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                            val drawable = DrawableCompat.wrap(binding.clHomeScreenNavigation.pmHsSecondNavLink.compoundDrawables[0])
                            DrawableCompat.setTint(drawable, Color.parseColor(config.uiConfig?.navigationLinkFontColor))
                        }
                        // With deny-all shown, the first button denies and the third opens manage
                        // settings. Otherwise the first button takes the manage-settings role and
                        // the half constraint state is in effect.
                        if (denyAllEnabledNotice) {
                            with(binding.clHomeScreenNavigation.pmFirstTv) {
                                text = localization.denyAll
                                contentDescription = localization.accessibilityReject ?: ""
                                setOnClickListener { showDenyAllDialog() }
                            }
                            styleDenyButton(binding.clHomeScreenNavigation.pmFirstTv)
                            with(binding.clHomeScreenNavigation.pmThirdTv) {
                                text = localization.manageSettings
                                contentDescription = localization.accessibilityCustomize ?: ""
                                setOnClickListener { openManagePreferences() }
                            }
                            styleManageSettingsButton(binding.clHomeScreenNavigation.pmThirdTv)
                        } else {
                            with(binding.clHomeScreenNavigation.pmFirstTv) {
                                text = localization.manageSettings
                                contentDescription = localization.accessibilityCustomize ?: ""
                                setOnClickListener { openManagePreferences() }
                            }
                            styleManageSettingsButton(binding.clHomeScreenNavigation.pmFirstTv)
                        }
                    }
                    // The preferences screen and both detail screens share this branch. The second
                    // link leads to privacy information, and the buttons switch to deny-all and
                    // save-and-exit.
                    R.id.managePreferencesScreen, R.id.vendorsDetailsScreen, R.id.purposeDetailsScreen -> {
                        applyConstraintState(denyAllEnabledManager)
                        with(binding.clHomeScreenNavigation.pmHsSecondNavLink) {
                            setLinkText(this, localization.privacyInformation)
                            contentDescription = localization.accessibilityInformationModule ?: ""
                            setStartDrawable(this, R.drawable.ic_33, 0)
                            setOnClickListener { openPrivacyInformation() }
                        }
                        if (!config.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                            val drawable = DrawableCompat.wrap(binding.clHomeScreenNavigation.pmHsSecondNavLink.compoundDrawables[0])
                            DrawableCompat.setTint(drawable, Color.parseColor(config.uiConfig?.navigationLinkFontColor))
                        }
                        // Here the third button becomes save-and-exit. When deny-all is hidden,
                        // the first button holds save-and-exit instead.
                        if (denyAllEnabledManager) {
                            with(binding.clHomeScreenNavigation.pmFirstTv) {
                                text = localization.denyAll
                                contentDescription = localization.accessibilityReject ?: ""
                                setOnClickListener { showDenyAllDialog() }
                            }
                            styleDenyButton(binding.clHomeScreenNavigation.pmFirstTv)
                            with(binding.clHomeScreenNavigation.pmThirdTv) {
                                text = localization.saveAndExit
                                contentDescription = localization.accessibilitySave ?: ""
                                setOnClickListener { showSaveAndExitDialog() }
                            }
                            styleSaveAndExitButton(binding.clHomeScreenNavigation.pmThirdTv)
                        } else {
                            with(binding.clHomeScreenNavigation.pmFirstTv) {
                                text = localization.saveAndExit
                                contentDescription = localization.accessibilitySave ?: ""
                                setOnClickListener { showSaveAndExitDialog() }
                            }
                            styleSaveAndExitButton(binding.clHomeScreenNavigation.pmFirstTv)
                        }
                        // Only the preferences screen shows the close button (per
                        // closeDialogEnabledOnManager) and the back link. The detail screens hide
                        // both.
                        if (destination.id == R.id.managePreferencesScreen) {
                            binding.pmHsHeaderLayout.pmHsCloseButton.visibility =
                                if (config.configuration?.uiConfig?.globalUiConfig?.closeDialogEnabledOnManager == true) View.VISIBLE else View.INVISIBLE
                            with(binding.clHomeScreenNavigation.pmHsFirstNavLink) {
                                visibility = if (backButtonVisible) View.VISIBLE else View.INVISIBLE
                                setLinkText(this, localization.backToNotice)
                                contentDescription = localization.accessibilityBack ?: ""
                                setStartDrawable(this, R.drawable.lr_privacy_manager_ic_arrow_left, 0)
                                // The back link routes through onBackPressed, so backAllowed and
                                // the back-button dialog apply to it as well.
                                setOnClickListener { onBackPressed() }
                            }
                            if (!config.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                                val drawable = DrawableCompat.wrap(binding.clHomeScreenNavigation.pmHsFirstNavLink.compoundDrawables[0])
                                DrawableCompat.setTint(drawable, Color.parseColor(config.uiConfig?.navigationLinkFontColor))
                            }
                        } else {
                            binding.clHomeScreenNavigation.pmHsFirstNavLink.visibility = View.INVISIBLE
                            binding.pmHsHeaderLayout.pmHsCloseButton.visibility = View.INVISIBLE
                        }
                    }
                    // This branch does not call applyConstraintState, so the bottom bar keeps the
                    // state the previous destination applied.
                    R.id.privacyInformationScreen -> {
                        binding.pmHsHeaderLayout.pmHsCloseButton.visibility =
                            if (config.configuration?.uiConfig?.globalUiConfig?.closeDialogEnabledOnManager == true) View.VISIBLE else View.INVISIBLE
                        binding.clHomeScreenNavigation.pmHsFirstNavLink.visibility = View.INVISIBLE
                        with(binding.clHomeScreenNavigation.pmHsSecondNavLink) {
                            setLinkText(this, localization.manageSettings)
                            contentDescription = localization.accessibilityCustomize ?: ""
                            setStartDrawable(this, R.drawable.ic_35, 0)
                            setOnClickListener { openManagePreferences() }
                        }
                        if (!config.uiConfig?.paragraphFontColor.isNullOrBlank()) {
                            val drawable = DrawableCompat.wrap(binding.clHomeScreenNavigation.pmHsSecondNavLink.compoundDrawables[0])
                            DrawableCompat.setTint(drawable, Color.parseColor(config.uiConfig?.navigationLinkFontColor))
                        }
                        if (denyAllEnabledManager) {
                            with(binding.clHomeScreenNavigation.pmFirstTv) {
                                text = localization.denyAll
                                contentDescription = localization.accessibilityReject ?: ""
                                setOnClickListener { showDenyAllDialog() }
                            }
                            styleDenyButton(binding.clHomeScreenNavigation.pmFirstTv)
                            with(binding.clHomeScreenNavigation.pmThirdTv) {
                                text = localization.saveAndExit
                                contentDescription = localization.accessibilitySave ?: ""
                                setOnClickListener { showSaveAndExitDialog() }
                            }
                            styleSaveAndExitButton(binding.clHomeScreenNavigation.pmThirdTv)
                        } else {
                            with(binding.clHomeScreenNavigation.pmFirstTv) {
                                text = localization.saveAndExit
                                contentDescription = localization.accessibilitySave ?: ""
                                setOnClickListener { showSaveAndExitDialog() }
                            }
                            styleSaveAndExitButton(binding.clHomeScreenNavigation.pmFirstTv)
                        }
                    }
                    else -> {
                        // Any other destination only updates the close button. The links and
                        // buttons keep whatever the previous destination bound.
                        binding.pmHsHeaderLayout.pmHsCloseButton.visibility =
                            if (config.configuration?.uiConfig?.globalUiConfig?.closeDialogEnabledOnManager == true) View.VISIBLE else View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Function to load vendor data from privacy-manager. If successful updates the UI, else
     * closes privacy-manager.
     */
    private fun loadVendorData() {
        // Vendor list and configuration load in parallel, and either handler may finish first; the
        // one that finishes second initialises the views.
        val vendorsLoaded = Ref.BooleanRef()
        // Both flags are shared by both handlers, so each handler can see whether the other has
        // already finished.
        val configLoaded = Ref.BooleanRef()
        // The vendor list is requested first, but completion order is not fixed. Each handler
        // calls initViews only if the other's flag is already set.
        LRPrivacyManager.getGlobalVendorList(VendorListHandler(vendorsLoaded, configLoaded, this))
        LRPrivacyManager.getConfiguration(ConfigurationHandler(configLoaded, this, vendorsLoaded))
    }

    /**
     * setupConstraintStates must run before setupListeners, because setupListeners immediately
     * applies a ConstraintSet.
     */
    private fun initViews() {
        setupConstraintStates()
        setupListeners()
        applyVariables()
    }

    /**
     * Function that makes changes to the UI based on local SDK vars.
     */
    @Suppress("ClickableViewAccessibility")
    private fun applyVariables() {
        // Everything in the first block is skipped while uiConfig is null. Fonts and localized
        // texts below are applied independently.
        val config = ConsentConfigManager

        config.uiConfig?.let {
            // A light header gets the dark close icon so the icon stays visible. Otherwise the
            // layout's default icon is kept.
            if (isLightColor(it.headerColor)) {
                binding.pmHsHeaderLayout.pmHsCloseButton.setImageResource(R.drawable.lr_privacy_manager_ic_close_24px_dark)
            }

            val logoShow =
                (config.configuration)?.uiConfig?.globalUiConfig?.headerShowLogo ?: false
            if (logoShow) {
                binding.pmHsHeaderLayout.pmHsLogo.visibility = View.VISIBLE
                // Starts on the main thread, downloads on Dispatchers.IO, then sets the bitmap
                // back on the main thread. Any failure, including an empty URL that URL() rejects,
                // is logged as a warning and leaves the logo view empty.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val logoBitmap = CoroutineScope(Dispatchers.Main).async(Dispatchers.IO) {
                            downloadBitmap(it.headerLogoUrl ?: "")
                        }.await()
                        binding.pmHsHeaderLayout.pmHsLogo.setImageBitmap(logoBitmap)
                    } catch (e: Exception) {
                        logWarning(
                            this,
                            "Error occurred while loading logo image. ${e.localizedMessage}"
                        )
                    }
                }
            }
            setBackgroundColor(binding.pmHsParentLayout, it.backgroundColor)
            setBackgroundColor(binding.clHomeScreenNavigation.root, it.backgroundColor)
            setBackgroundColor(binding.pmHsHeaderLayout.root, it.headerColor)
            setTextColorNav(binding.clHomeScreenNavigation.pmHsFirstNavLink, it.navigationLinkFontColor)
            setTextColorNav(binding.clHomeScreenNavigation.pmHsSecondNavLink, it.navigationLinkFontColor)

            // statusBarColor and navigationBarColor need API 21. Both bars take the header color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (!it.headerColor.isNullOrBlank()) {
                        // Color.parseColor throws IllegalArgumentException for an unparsable
                        // string. That exception is caught below and logged at debug level, so the
                        // screen still opens.
                        window?.statusBarColor = Color.parseColor(it.headerColor)
                        window?.navigationBarColor = Color.parseColor(it.headerColor)
                    }
                    if (isLightColor(it.headerColor)) { // set dark icons
                        // Assigning the flag replaces any other system UI flags on the decor view
                        // and asks for dark status bar icons over the light header.
                        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                } catch (e: IllegalArgumentException) {
                    logDebug(this, "Status bar color error: $e")
                } catch (e: NullPointerException) {
                    logDebug(this, "Status bar color null: $e")
                }
            }

            setTextColor(binding.clHomeScreenNavigation.pmSecondTv, it.acceptButton?.textColor)

            styleAcceptButton(binding.clHomeScreenNavigation.pmSecondTv)

            // The second and third buttons get their colors from the acceptButton and
            // saveAndExitButton configs, and the first from denyButton.
            setTextColorButton(binding.clHomeScreenNavigation.pmSecondTv, it.acceptButton?.textColor)
            setTextColorButton(binding.clHomeScreenNavigation.pmThirdTv, it.saveAndExitButton?.textColor)


            setTextColorButton(binding.clHomeScreenNavigation.pmFirstTv, it.denyButton?.textColor)
            // A shadow is applied only when the button config sets showShadow explicitly. A null
            // value leaves the view unchanged.
            it.acceptButton?.showShadow?.let { showShadow ->
                setShadow(binding.clHomeScreenNavigation.pmSecondTv, showShadow)
            }
            it.denyButton?.showShadow?.let { showShadow ->
                setShadow(
                    binding.clHomeScreenNavigation.pmFirstTv,
                    showShadow
                )
            }
            it.saveAndExitButton?.showShadow?.let { showShadow ->
                setShadow(
                    binding.clHomeScreenNavigation.pmThirdTv,
                    showShadow
                )
            }
        }
        // Navigation links use the bold custom font and the three buttons the semi-bold one. A
        // null font name is passed on as is.
        ConsentConfigManager.configuration?.uiConfig?.globalUiConfig?.let { globalUiConfig ->
            setFont(binding.clHomeScreenNavigation.pmHsFirstNavLink, globalUiConfig.androidCustomFont?.androidBoldFontName)
            setFont(binding.clHomeScreenNavigation.pmHsSecondNavLink, globalUiConfig.androidCustomFont?.androidBoldFontName)
            setFont(binding.clHomeScreenNavigation.pmFirstTv, globalUiConfig.androidCustomFont?.androidSemiBoldFontName)
            setFont(binding.clHomeScreenNavigation.pmSecondTv, globalUiConfig.androidCustomFont?.androidSemiBoldFontName)
            setFont(binding.clHomeScreenNavigation.pmThirdTv, globalUiConfig.androidCustomFont?.androidSemiBoldFontName)
        }

        // Sets the accept button label and the accessibility texts for the bar and the close
        // button. This is the only place the accept label is set.
        ConsentConfigManager.localization?.let { loc ->
            binding.clHomeScreenNavigation.pmSecondTv.text = loc.acceptAll
            binding.clHomeScreenNavigation.pmSecondTv.contentDescription = loc.accessibilityAccept ?: ""
            binding.clHomeScreenNavigation.root.contentDescription = loc.accessibilityWindow ?: ""
            binding.pmHsHeaderLayout.pmHsCloseButton.contentDescription = loc.accessibilityClose ?: ""
        }
    }

    private fun saveConsentAndExit() {
        val config = ConsentConfigManager
        // Snapshots the current consent state from ConsentConfigManager into ConsentData, before
        // finish leads to onDestroy releasing the manager.
        val sdkInfo = SdkInfo(
            config.sdkId,
            config.sdkVersion
        )
        val consentData = ConsentData(
            config.purposeConsents,
            config.specialFeatureOptIns,
            config.vendorConsents,
            config.purposeLegitimateInterests,
            config.vendorLegitimateInterests,
            sdkInfo
        )
        val consentDataConfig =
            config.configuration?.consentDataConfig
        // For example, with purposeOneTreatment true and purpose 1 consented, 1 is added to
        // purposesAllowed. If either condition is false, purposesAllowed is left as built.
        val isPurposeOneTreatment = consentDataConfig?.purposeOneTreatment ?: false
        if (isPurposeOneTreatment && config.hasPurposeConsent(1)) {
            consentData.purposesAllowed.add(1)
        }

        // Computed now, while navController still points at the visible destination. onDestroy
        // later sets navController to null.
        val consentScreen = resolveConsentScreen()

        // The activity finishes without waiting for the save. The result comes back through
        // SaveConsentCallback.
        CoroutineScope(Dispatchers.Main).launch {
            saveAndExitGetConsent(consentData, consentScreen)
        }
        // finish is called right after the coroutine is scheduled, without waiting for it.
        finish()
    }

    /**
     * Function that applies styling to the accept button. Tries to apply the configured
     * background and border colors and sets a default corner radius.
     */
    private fun styleAcceptButton(textView: TextView) {
        // If the background's current drawable is not a GradientDrawable, drawable is null and all
        // styling calls are skipped. Blank colors leave the drawable's own color or stroke in
        // place.
        val drawable = textView.background.current as? GradientDrawable
        try {
            val config = ConsentConfigManager
            if (!config.uiConfig
                    ?.acceptButton
                    ?.bgColor
                    .isNullOrBlank()
            ) {
                drawable?.setColor(Color.parseColor(config.uiConfig?.acceptButton?.bgColor))
            }
            if (!config.uiConfig
                    ?.acceptButton
                    ?.strokeColor
                    .isNullOrBlank()
            ) {
                // The stroke is 1 pixel wide, in the configured color. For example, strokeColor
                // "#ff8b00" gives a 1-pixel orange-red border.
                drawable?.setStroke(
                    1,
                    Color.parseColor(config.uiConfig?.acceptButton?.strokeColor)
                )
            }
            drawable?.cornerRadius =
                resources.getDimension(R.dimen.lr_privacy_manager_border_radius)
        } catch (e: IllegalArgumentException) {
            logDebug(this, "Accept all btn color error: $e")
        } catch (e: Exception) {
            // Exceptions other than color parsing are logged as errors. Either way, styling stops
            // at the failing step.
            logError(this, "Error occurred during setting accept button.")
        }
    }

    /**
     * Function that applies styling and text color to the deny button.
     */
    private fun styleDenyButton(textView: TextView) {
        // Same steps as styleAcceptButton, using the denyButton config.
        val drawable = textView.background.current as? GradientDrawable
        try {
            val config = ConsentConfigManager
            if (!config.uiConfig
                    ?.denyButton
                    ?.bgColor
                    .isNullOrBlank()
            ) {
                drawable?.setColor(Color.parseColor(config.uiConfig?.denyButton?.bgColor))
            }
            if (!config.uiConfig
                    ?.denyButton
                    ?.strokeColor
                    .isNullOrBlank()
            ) {
                drawable?.setStroke(
                    1,
                    Color.parseColor(config.uiConfig?.denyButton?.strokeColor)
                )
            }
            drawable?.cornerRadius =
                resources.getDimension(R.dimen.lr_privacy_manager_border_radius)
        } catch (e: IllegalArgumentException) {
            logDebug(this, "Deny btn color error: $e")
        } catch (e: Exception) {
            logError(this, "Error occurred during setting deny button.")
        }
        // The text color is applied outside the try, so it is still set when the background
        // styling fails.
        setTextColor(textView, ConsentConfigManager.uiConfig?.denyButton?.textColor)
    }

    /**
     * Function that applies styling, shadow and text color to the manage settings button.
     */
    private fun styleManageSettingsButton(textView: TextView) {
        // Same steps as the other style functions, using manageSettingsBtn.
        val drawable = textView.background.current as? GradientDrawable
        try {
            val config = ConsentConfigManager
            if (!config.uiConfig
                    ?.manageSettingsBtn
                    ?.bgColor
                    .isNullOrBlank()
            ) {
                drawable?.setColor(Color.parseColor(config.uiConfig?.manageSettingsBtn?.bgColor))
            }
            if (!config.uiConfig
                    ?.manageSettingsBtn
                    ?.strokeColor
                    .isNullOrBlank()
            ) {
                drawable?.setStroke(
                    1,
                    Color.parseColor(config.uiConfig?.manageSettingsBtn?.strokeColor)
                )
            }
            drawable?.cornerRadius =
                resources.getDimension(R.dimen.lr_privacy_manager_border_radius)
        } catch (e: IllegalArgumentException) {
            logDebug(this, "Save and exit btn color error: $e")
        } catch (e: Exception) {
            logError(this, "Error occurred during setting manage settings button.")
        }
        val config = ConsentConfigManager
        // The shadow defaults to false, so this button always has a shadow value applied, unlike
        // the others, which change only when showShadow is set.
        setShadow(textView, config.uiConfig?.manageSettingsBtn?.showShadow ?: false)
        setTextColor(textView, config.uiConfig?.manageSettingsBtn?.textColor)
    }

    /**
     * Function that applies styling and text color to the save and exit button.
     */
    private fun styleSaveAndExitButton(textView: TextView) {
        // Same steps as the other style functions, using saveAndExitButton, followed by its text
        // color.
        val drawable = textView.background.current as? GradientDrawable
        try {
            val config = ConsentConfigManager
            if (!config.uiConfig
                    ?.saveAndExitButton
                    ?.bgColor
                    .isNullOrBlank()
            ) {
                drawable?.setColor(Color.parseColor(config.uiConfig?.saveAndExitButton?.bgColor))
            }
            if (!config.uiConfig
                    ?.saveAndExitButton
                    ?.strokeColor
                    .isNullOrBlank()
            ) {
                drawable?.setStroke(
                    1,
                    Color.parseColor(config.uiConfig?.saveAndExitButton?.strokeColor)
                )
            }
            drawable?.cornerRadius =
                resources.getDimension(R.dimen.lr_privacy_manager_border_radius)
        } catch (e: IllegalArgumentException) {
            logDebug(this, "Save and exit btn color error: $e")
        } catch (e: Exception) {
            logError(this, "Error occurred during setting save and exit button.")
        }
        setTextColor(textView, ConsentConfigManager.uiConfig?.saveAndExitButton?.textColor)
    }

    /**
     * Function that finds the largest font size (of the 3 buttons) and applies it in all of
     * them.
     */
    private fun equalizeButtonTextSizes() {
        // The list always holds three sizes, so maxOrNull never returns null. For example, sizes
        // of 36, 42 and 39 pixels give 42, which is then passed to all three buttons.
        val maxSize = listOf(
            binding.clHomeScreenNavigation.pmFirstTv.textSize,
            binding.clHomeScreenNavigation.pmSecondTv.textSize,
            binding.clHomeScreenNavigation.pmThirdTv.textSize
        ).maxOrNull()!!

        binding.clHomeScreenNavigation.pmFirstTv.setTextSizeAuto(maxSize)
        binding.clHomeScreenNavigation.pmSecondTv.setTextSizeAuto(maxSize)
        binding.clHomeScreenNavigation.pmThirdTv.setTextSizeAuto(maxSize)
    }

    /**
     * Function that prepares the different ConstraintSet objects based on the state constraint
     * files.
     */
    private fun setupConstraintStates() {
        // Each clone copies the constraints of a whole layout resource. Only applyTo moves views
        // in the real bottom bar.
        fullStateConstraints.clone(this, R.layout.lr_privacy_manager_bottom_parent_full_state)
        halfStateConstraints.clone(this, R.layout.lr_privacy_manager_bottom_parent_half_state)
    }

    /**
     * Switches the bottom navigation between its full and half constraint states.
     */
    private fun applyConstraintState(isFull: Boolean) {
        val constraintLayout = binding.clHomeScreenNavigation.root
        // On API 19 and above, the next constraint change is animated rather than applied
        // abruptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(constraintLayout)
        }

        if (isFull) {
            fullStateConstraints.applyTo(constraintLayout)
        } else {
            halfStateConstraints.applyTo(constraintLayout)
        }
    }

    private fun openPrivacyInformation() {
        // The navigation actions are defined in the navigation graph. These functions only choose
        // which action to trigger.
        navController?.navigate(R.id.action_startScreen_to_privacyInformationScreen)
    }

    /**
     * Manage settings button click handler.
     */
    private fun openManagePreferences() {
        navController?.navigate(R.id.action_hostScreen_to_managePreferencesScreen)
    }

    /**
     * Same action as openManagePreferences, but with page=1 in the arguments bundle. The
     * destination reads this value.
     */
    private fun openManageVendors() {
        val bundle = bundleOf("page" to 1)
        navController?.navigate(R.id.action_hostScreen_to_managePreferencesScreen, bundle)
    }

    /**
     * Override functions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before loadVendorData, because ConfigurationHandler passes it to
        // buildUiConfig.
        isDarkMode = applicationContext.isDarkMode()

        binding = ParentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Views are not styled here. They are initialized only when both loads succeed, and either
        // failure finishes the activity.
        loadVendorData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ConsentConfigManager state this activity filled during loading. Any work
        // still reading the manager after this runs against the released state.
        navController = null
        ConsentConfigManager.release()
    }

    override fun onStart() {
        super.onStart()
        // Consent handling is enabled only while the activity is visible, from onStart until
        // onStop.
        PrivacyManagerHelper.setConsentEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        PrivacyManagerHelper.setConsentEnabled(false)
    }

    override fun onBackPressed() {
        // Back on the notice screen never leaves the screen, it always shows the dialog. On manage
        // preferences, it leaves only while backAllowed is true.
        if (navController?.currentDestination?.id == R.id.noticeScreen) {
            showBackButtonDialog()
        } else if (navController?.currentDestination?.id == R.id.managePreferencesScreen) {
            if (!backAllowed) {
                showBackButtonDialog()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    private fun showBackButtonDialog() {
        val config = ConsentConfigManager

        // Localized texts are passed even when null, and the null final argument means no callback
        // is attached.
        BackButtonDialog(
            this,
            config.localization?.backButtonDialogTitle,
            config.localization?.backButtonDialogBody,
            config.localization?.backButtonDialogButton,
            markupColor = (if (isDarkMode) config.configuration?.uiConfig?.darkMode?.accentFontColor else config.configuration?.uiConfig?.normalMode?.accentFontColor),
            textColorOnMarkup = (if (isDarkMode) config.configuration?.uiConfig?.darkMode?.headerColor else config.configuration?.uiConfig?.normalMode?.headerColor),
            androidCustomFont = config.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName
                ?: "",
            null
        ).show()
    }

    private fun finishWithAcceptAll() {
        // Read before finish, while navController still holds the current destination.
        val consentScreen = resolveConsentScreen()

        // The accept call runs in lifecycleScope through userClickedAccept. The activity finishes
        // right after it is scheduled.
        CoroutineScope(Dispatchers.Main).launch {
            userClickedAccept(consentScreen)
        }
        finish()
    }

    private fun finishWithDenyAll() {
        // Same sequence as finishWithAcceptAll, but revoking all consent through userClickedDeny.
        val consentScreen = resolveConsentScreen()

        CoroutineScope(Dispatchers.Main).launch {
            userClickedDeny(consentScreen)
        }
        finish()
    }

    /**
     * This implementation does nothing. Completion of the activity's own consent calls is handled
     * by SaveConsentCallback, AcceptAllCallback and DenyAllCallback.
     */
    override fun onComplete(
        success: Boolean,
        result: ConsentResult?
    ) {
    }

    // The notice screen is reported as 1, every other screen as 2.
    private fun resolveConsentScreen(): Int =
        if (navController?.currentDestination?.id == R.id.noticeScreen) 1
        else 2


    /**
     * Downloads the header logo in this scope. It yields null when headerLogoUrl is null and
     * throws on any download or decode failure.
     */
    private fun CoroutineScope.deferredBitmap(config: UiConfig) =
        async<Bitmap?> { config.headerLogoUrl?.let { downloadBitmap(it) } }

    private fun saveAndExitGetConsent(data: ConsentData, consentScreen: Int) {
        // The save is passed the already-built ConsentData, so it does not depend on the views.
        lifecycleScope.launch {
            // The callback keeps a reference to this activity so it can read closeRequested and
            // exitConfirmed after the save completes.
            PrivacyManagerHelper.giveConsentWithOrigin(SaveConsentCallback(this@ParentHomeScreen), data, consentScreen, EventOrigin.MANAGER)
        }
    }
    
    private fun userClickedAccept(consentScreen: Int) {
        lifecycleScope.launch {
            // Accepting sends no ConsentData. The amount that is accepted is decided inside
            // PrivacyManagerHelper.
            PrivacyManagerHelper.giveConsentWithoutData(AcceptAllCallback(), consentScreen, EventOrigin.MANAGER)
        }
    }

    private fun userClickedDeny(consentScreen: Int) {
        lifecycleScope.launch {
            PrivacyManagerHelper.revokeAllWithOrigin(DenyAllCallback(), consentScreen, EventOrigin.MANAGER)
        }
    }
    
    internal class SaveConsentCallback(
        private val screen: ParentHomeScreen,
    ) : ConsentCallback {

        /**
         * The when picks at most one event, with closeRequested first. For example, a close click
         * with the dialog disabled sets both flags but dispatches only EXIT_BUTTON_CLICKED.
         * USER_ACTION_COMPLETE follows whatever the success value.
         */
        override fun onComplete(success: Boolean, result: ConsentResult?) {
            when {
                screen.closeRequested -> PrivacyManagerHelper.dispatchEvent(ConsentEvent.EXIT_BUTTON_CLICKED)
                screen.exitConfirmed -> PrivacyManagerHelper.dispatchEvent(ConsentEvent.SAVE_AND_EXIT_BUTTON_CLICKED)
            }
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.USER_ACTION_COMPLETE)
        }
    }

    internal class AcceptAllCallback : ConsentCallback {

        override fun onComplete(success: Boolean, result: ConsentResult?) {
            // Both events are dispatched whatever the success value or result.
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.ACCEPT_ALL_BUTTON_CLICKED)
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.USER_ACTION_COMPLETE)
        }
    }

    internal class DenyAllCallback : ConsentCallback {

        override fun onComplete(success: Boolean, result: ConsentResult?) {
            // As with accept, DENY_ALL_BUTTON_CLICKED and USER_ACTION_COMPLETE are dispatched
            // whatever the outcome.
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.DENY_ALL_BUTTON_CLICKED)
            PrivacyManagerHelper.dispatchEvent(ConsentEvent.USER_ACTION_COMPLETE)
        }
    }
    
    // The screen is initialized once both the configuration and the vendor list have arrived.
    internal class ConfigurationHandler(
        private val configLoaded: Ref.BooleanRef,
        private val screen: ParentHomeScreen,
        private val vendorsLoaded: Ref.BooleanRef,
    ) : ConfigurationCallback {
        
        /**
         * A null configuration logs the error and closes the screen. configLoaded stays false, so
         * this path never starts initialization.
         */
        override fun onResult(configuration: Configuration?, result: ConsentResult?) {
            configuration?.let {
                configLoaded.element = true

                // The order matters: the publisher config and configuration go in first, then the
                // UI config built for the screen's theme, then translations merged with the
                // current ones, then onConfigurationUpdated.
                with(LRPrivacyManager.publisherTcConfiguration) {
                    ConsentConfigManager.apply {
                        updatePublisherTcConfiguration(this@with)
                        updateConfiguration(it)
                        updateUiConfig(screen.buildUiConfig(screen.isDarkMode, it.uiConfig))
                        updateTranslations(TranslationsProvider.create(currentTranslations(), it))
                        onConfigurationUpdated()
                    }
                }

                // These fields are set before initViews can run here, so the first
                // applyConstraintState already uses the configured visibility.
                screen.denyAllEnabledNotice =
                    it.uiConfig?.globalUiConfig?.rejectAllFirstLayerVisibility ?: true
                
                screen.denyAllEnabledManager =
                    it.uiConfig?.globalUiConfig?.rejectAllSecondLayerVisibility ?: true

                screen.backButtonVisible = it.uiConfig?.globalUiConfig?.backToNoticeVisibility ?: true

                // Only an explicit false blocks going back. A null value leaves backAllowed
                // unchanged.
                if (it.displayNotice == false) {
                    screen.backAllowed = false
                }
                
                // The configuration and vendor list can arrive in either order. The flags are
                // shared Refs, so whichever handler finishes second calls initViews.
                if (vendorsLoaded.element) screen.initViews()
            } ?: run {
                // On failure, configLoaded stays false, and finish closes the screen without views
                // being initialized.
                logError("Get configuration error: $result")
                screen.finish()
            }
        }
    }
    
    internal class VendorListHandler(
        private val vendorsLoaded: Ref.BooleanRef,
        private val configLoaded: Ref.BooleanRef,
        private val screen: ParentHomeScreen,
    ) : VendorListCallback {

        override fun onResult(list: VendorList?, result: ConsentResult?) {
            list?.let {
                // The flag is set before the manager is updated. The other handler only reads it
                // on its own thread of completion.
                vendorsLoaded.element = true
                ConsentConfigManager.apply {
                    // The list is stored in ConsentConfigManager before onVendorListUpdated is
                    // notified.
                    updateVendorList(it)
                    onVendorListUpdated()
                }
                // Mirrors the check in ConfigurationHandler. A null list closes the screen.
                if (configLoaded.element) screen.initViews()
            } ?: run {
                logError("Get globalVendorList error: $result")
                // A null list logs the result and closes the screen. vendorsLoaded stays false, so
                // initViews never runs from this path.
                screen.finish()
            }
        }
    }
}
