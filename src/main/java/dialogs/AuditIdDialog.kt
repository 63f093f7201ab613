package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.selmemex.mobilesdk.R
import extensions.setBackgroundColor
import extensions.setFont
import extensions.setTextColor

/**
 * A confirm dialog of the consent screens: [title], [description], the confirm button's text [confirmText] and, when
 * given, the cancel button's text [cancelText]. The title and the confirm button are drawn in [markupColor], the
 * confirm button's text in [textColorOnMarkup]. Confirming closes the dialog and calls [callback]; cancelling only
 * closes it.
 */
open class AuditIdDialog(
    context: Context,
    private val title: String?,
    private val description: String?,
    private val confirmText: String?,
    private val cancelText: String?,
    private val markupColor: String?,
    private val textColorOnMarkup: String?,
    private val androidCustomFont: String?,
    private val callback: Callback?,
) : Dialog(context) {

    interface Callback {
        fun onConfirmed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.lr_privacy_manager_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val titleView = findViewById<TextView>(R.id.pmDialogTitle)!!
        val textView = findViewById<TextView>(R.id.pmDialogText)!!
        val confirm = findViewById<TextView>(R.id.pmDialogConfirm)!!
        val cancel = findViewById<TextView>(R.id.pmDialogCancel)!!
        titleView.text = title
        textView.text = description
        confirm.text = confirmText
        cancel.text = cancelText
        cancel.visibility = if (cancelText.isNullOrEmpty()) View.GONE else View.VISIBLE
        listOf(titleView, textView, confirm, cancel).forEach { setFont(it, androidCustomFont) }
        setTextColor(titleView, markupColor)
        setTextColor(cancel, markupColor)
        setBackgroundColor(confirm, markupColor)
        setTextColor(confirm, textColorOnMarkup)

        confirm.setOnClickListener {
            dismiss()
            callback?.onConfirmed()
        }
        cancel.setOnClickListener { dismiss() }
    }
}
