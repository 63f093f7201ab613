package com.selmemex.mobilesdk.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import app.consent.ConsentConfigManager
import extensions.setTextColor
import kotlin.reflect.KMutableProperty0
import translations.TranslationsProvider

/**
 * The screens of ParentHomeScreen's navigation graph. Each shows a list in the colours of the current UI config;
 * the bottom bar of the activity holds their buttons.
 */
abstract class ConsentScreen : Fragment() {

    protected abstract fun LinearLayout.addContent()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val column = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        column.addContent()
        return ScrollView(requireContext()).apply { addView(column) }
    }

    protected fun <T : TextView> LinearLayout.addText(view: T, text: String?): T {
        view.text = text
        setTextColor(view, ConsentConfigManager.uiConfig?.paragraphFontColor)
        addView(view)
        return view
    }
}

/** The notice: the configuration's notice text, if it has one. */
class NoticeScreen : ConsentScreen() {
    override fun LinearLayout.addContent() {
        ConsentConfigManager.localization?.noticeText?.let { addText(TextView(context), it) }
    }
}

/**
 * The purposes of the vendor list, or with the argument "page" 1 its vendors, with a switch each that gives or takes
 * back the consent to it.
 */
class ManagePreferencesScreen : ConsentScreen() {
    override fun LinearLayout.addContent() {
        if (arguments?.getInt("page") == 1) {
            ConsentConfigManager.vendorList?.vendorsList?.forEach { addChoice(it.name, it.id, ConsentConfigManager::vendorConsents) }
        } else {
            ConsentConfigManager.vendorList?.purposesList?.forEach { addChoice(it.name, it.id, ConsentConfigManager::purposeConsents) }
        }
    }

    /** A switch named [name] that shows whether [id] is among [choices], and puts it in or takes it out. */
    private fun LinearLayout.addChoice(name: String?, id: Int, choices: KMutableProperty0<Set<Int>>) {
        addText(SwitchCompat(context), name).apply {
            isChecked = id in choices.get()
            setOnCheckedChangeListener { _, checked -> choices.set(if (checked) choices.get() + id else choices.get() - id) }
        }
    }
}

/** The configuration's topics in the selected language: a title and a text each. */
class PrivacyInformationScreen : ConsentScreen() {
    override fun LinearLayout.addContent() {
        TranslationsProvider.getTopics(ConsentConfigManager.language, ConsentConfigManager.configuration)?.forEach {
            addText(TextView(context), it.title).setTypeface(null, Typeface.BOLD)
            addText(TextView(context), it.description).setPadding(0, 0, 0, 24)
        }
    }
}
