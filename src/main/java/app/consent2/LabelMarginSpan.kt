package app.consent2

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

/**
 * Class that provides the format text to the left of some text.
 *
 * @param margin The text's left margin
 * @param labelScale Multiplier applied to the margin to get the label's horizontal position
 * @param string The label text
 */
class LabelMarginSpan(private val margin: Int, private val labelScale: Int, private val string: String): LeadingMarginSpan {

    /** @inheritdoc
     * Provides this spans the current left margin
     *
     * @param first whether the first line's margin is requested
     * @return Returns the current left margin.
     */
    override fun getLeadingMargin(first: Boolean): Int {
        // The same margin is returned for first and later lines, so the whole span is indented
        // evenly.
        return margin
    }

    /**
     * @inheritdoc
     * Renders the text
     */
    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, l: Layout) {
        // This is called for every line. Drawing only on the line where the span starts puts the
        // label once. The cast requires the text to be Spanned.
        if ((text as Spanned).getSpanStart(this) == start) {
            // For example, margin 40 with labelScale 1 draws the label at x = 40.
            c.drawText(this.string, (margin * labelScale).toFloat(), baseline.toFloat(), p)

        }
    }
}
