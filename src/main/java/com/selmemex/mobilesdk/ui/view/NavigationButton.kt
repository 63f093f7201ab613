package com.selmemex.mobilesdk.ui.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat

/**
 * A button of the consent screens' bottom bar. It tells its notify listener when it has been laid out (again), so
 * that the screen can give the three buttons one text size.
 */
class NavigationButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs) {

    private var notifyListener: (() -> Unit)? = null

    init {
        // Each button is coloured on its own, so its background must not share state with the other buttons'.
        background?.mutate()
    }

    fun setNotifyListener(listener: () -> Unit) {
        notifyListener = listener
        if (ViewCompat.isLaidOut(this)) post { listener() }
    }

    /** Sets the text size in pixels, as [getTextSize] gives it. */
    fun setTextSizeAuto(size: Float) = setTextSize(TypedValue.COMPLEX_UNIT_PX, size)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) notifyListener?.let { post { it() } }
    }
}
