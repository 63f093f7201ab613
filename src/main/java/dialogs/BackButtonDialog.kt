package dialogs

import android.content.Context

/** The dialog shown on back where the screens may not be left that way: a title, a text and one button. */
class BackButtonDialog(
    context: Context,
    title: String?,
    body: String?,
    button: String?,
    markupColor: String?,
    textColorOnMarkup: String?,
    androidCustomFont: String?,
    callback: AuditIdDialog.Callback?,
) : AuditIdDialog(context, title, body, button, null, markupColor, textColorOnMarkup, androidCustomFont, callback)
