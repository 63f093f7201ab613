package extensions

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils

/** The colours of the configuration are strings such as "#1e6fd9"; a missing or unreadable one gives null. */
private fun String?.toColorOrNull(): Int? =
    if (isNullOrBlank()) null else try {
        Color.parseColor(this)
    } catch (e: IllegalArgumentException) {
        null
    }

fun Context.isDarkMode(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

fun isLightColor(color: String?): Boolean =
    color.toColorOrNull()?.let { ColorUtils.calculateLuminance(it) > 0.5 } ?: false

/** The setters below keep the view as it is when the colour is missing or unreadable. */
fun setBackgroundColor(view: View, color: String?) {
    color.toColorOrNull()?.let { view.setBackgroundColor(it) }
}

fun setTextColor(textView: TextView, color: String?) {
    color.toColorOrNull()?.let { textView.setTextColor(it) }
}

fun setTextColorButton(textView: TextView, color: String?) = setTextColor(textView, color)

fun setTextColorNav(textView: TextView, color: String?) = setTextColor(textView, color)

/**
 * Sets the font named [fontName]: a font resource (res/font) or a file in assets/fonts. Without a name, or when
 * no such font is there, the view keeps its font.
 */
fun setFont(textView: TextView, fontName: String?) {
    if (fontName.isNullOrBlank()) return
    val context = textView.context
    val id = context.resources.getIdentifier(fontName.substringBeforeLast('.'), "font", context.packageName)
    try {
        textView.typeface =
            if (id != 0) ResourcesCompat.getFont(context, id) else Typeface.createFromAsset(context.assets, "fonts/$fontName")
    } catch (e: RuntimeException) {
        // no such font
    }
}

/** Shows [text] underlined, as a link. */
fun setLinkText(textView: TextView, text: String?) {
    textView.text = text
    textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

fun setShadow(textView: TextView, showShadow: Boolean) {
    textView.elevation = if (showShadow) 4 * textView.resources.displayMetrics.density else 0f
}

/** Puts the drawable [start] before the text and [end] after it (0 for none). */
fun setStartDrawable(textView: TextView, start: Int, end: Int) {
    textView.setCompoundDrawablesWithIntrinsicBounds(start, 0, end, 0)
}
