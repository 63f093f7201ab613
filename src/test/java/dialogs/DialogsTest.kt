package dialogs

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.selmemex.mobilesdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var confirmed = 0
    private val callback = object : AuditIdDialog.Callback {
        override fun onConfirmed() {
            confirmed++
        }
    }

    private fun AuditIdDialog.click(id: Int) = apply { show(); findViewById<TextView>(id)!!.performClick() }

    @Test
    fun okRunsTheCallbackAndCancelOnlyCloses() {
        val cancelled = AuditIdDialog(activity, "Deny all", "Refuse all", "Deny", "Cancel",
            markupColor = "#1e6fd9", textColorOnMarkup = "#ffffff", androidCustomFont = "", callback).click(R.id.pmDialogCancel)
        assertFalse(cancelled.isShowing)
        assertEquals(0, confirmed)

        val confirmedDialog = AuditIdDialog(activity, "Deny all", "Refuse all", "Deny", "Cancel",
            markupColor = null, textColorOnMarkup = "bad colour", androidCustomFont = "missing.ttf", callback).click(R.id.pmDialogConfirm)
        assertFalse(confirmedDialog.isShowing)
        assertEquals(1, confirmed)
    }

    @Test
    fun backButtonDialogHasOneButton() {
        val dialog = BackButtonDialog(activity, "Make a choice", "Accept or deny", "Back",
            markupColor = "#1e6fd9", textColorOnMarkup = "#ffffff", androidCustomFont = null, callback).click(R.id.pmDialogConfirm)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.pmDialogCancel)!!.visibility)
        assertFalse(dialog.isShowing)
        assertEquals(1, confirmed)
    }
}
