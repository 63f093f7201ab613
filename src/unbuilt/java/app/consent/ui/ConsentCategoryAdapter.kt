/*
 * Binds a list of consent categories to an expandable list. Each group row shows a category title
 * with its icon and arrow. Each child row shows the category's description and, depending on the
 * data, an audit-id panel, a tip, and a nested list of notices or stack details. Colours, fonts
 * and localized texts are read from ConsentConfigManager.instance when a row is bound, so they
 * follow whatever configuration is current at that moment. Clicks on nested notices travel from
 * TopicsAdapter through ChildViewHolder to the ItemClickListener passed in. The audit panel copies
 * the id or opens a reset dialog whose callback rewrites the shown id.
 */
package app.consent.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.consent.ConsentConfigManager
import app.consent2.HtmlFormatter
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.Category
import com.selmemex.mobilesdk.model.ConsentNotice
import com.selmemex.mobilesdk.model.Description
import com.selmemex.mobilesdk.ui.expandablelist.model.a_2
import dialogs.AuditIdDialog
import styling.ViewStyler
import viewholders.ChildHolder
import viewholders.GroupHolder

/**
 * The text colour and font names given here style titles and descriptions, while other colours
 * come from the shared configuration. The groups list goes straight to the base class, which
 * tracks expansion per group.
 */
class ConsentCategoryAdapter(val context: Context, groups: List<Category>, private val textColor: String?, private val accentColor: String?, private val itemClickListener: ItemClickListener, private val regularFontName: String, private val boldFontName: String) : ExpandableCategoryAdapterBase<ConsentCategoryAdapter.GroupViewHolder, ConsentCategoryAdapter.ChildViewHolder>(groups) {
    /**
     * These hold the nested adapter created by the most recently bound child row. Each bind that
     * shows notices or stacks replaces them, so they do not refer to every visible row.
     */
    var noticeAdapter: TopicsAdapter? = null
    var stackAdapter: StackDetailsAdapter? = null

    /**
     * Opens a confirmation dialog for resetting the audit id and updates tv once the reset is
     * confirmed. Nothing is shown when localization is null, because the dialog is built inside
     * localization?.run and takes its title, body and button labels from it. Accent and header
     * colours come from the dark or normal mode config, chosen at call time. A missing font name
     * becomes an empty string.
     */
    private fun showResetAuditDialog(tv: TextView) {
        val appContext: Context = context.applicationContext
        val isDarkMode = ViewStyler.isDarkMode(appContext)
        ConsentConfigManager.instance.localization?.run {
            AuditIdDialog(
                context = context,
                title = resetAuditIdDialogTitle,
                description = resetAuditIdDialogBody,
                confirmText = reset,
                cancelText = cancel,
                accentColor = if (isDarkMode) {
                    ConsentConfigManager.instance.configuration?.uiConfig?.darkMode?.accentFontColor
                } else {
                    ConsentConfigManager.instance.configuration?.uiConfig?.normalMode?.accentFontColor
                },
                headerColor = if (isDarkMode) {
                    ConsentConfigManager.instance.configuration?.uiConfig?.darkMode?.headerColor
                } else {
                    ConsentConfigManager.instance.configuration?.uiConfig?.normalMode?.headerColor
                },
                fontName = ConsentConfigManager.instance.configuration?.uiConfig?.globalUiConfig
                    ?.androidCustomFont?.androidRegularFontName ?: "",
                callback = ResetAuditCallback(tv),
            ).apply {
                // Stretches the dialog window to fill the screen and centres it. Both calls are
                // skipped when window is null.
                window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window?.setGravity(Gravity.CENTER)
            }.show()
        }
    }

    /**
     * Row for a category header. Its arrow drawable switches between down and up as the group
     * collapses and expands.
     */
    inner class GroupViewHolder(itemView: View) : GroupHolder(itemView) {
        private val titleView: TextView

        /**
         * Runs after the base collapse so the arrow icon matches the new state, tinted with the
         * current accent colour.
         */
        override fun collapse() {
            super.collapse()
            ViewStyler.setDrawableAndColor(
                titleView, ContextCompat.getDrawable(this@ConsentCategoryAdapter.context, R.drawable.lr_privacy_manager_ic_arrow_down),
                ConsentConfigManager.instance.currentUiConfig?.accentFontColor
            );
        }

        override fun expand() {
            super.expand()
            ViewStyler.setDrawableAndColor(
                titleView, ContextCompat.getDrawable(this@ConsentCategoryAdapter.context, R.drawable.lr_privacy_manager_ic_arrow_up),
                ConsentConfigManager.instance.currentUiConfig?.accentFontColor
            );
        }

        init {
            titleView = itemView.findViewById(R.id.tvGroupName)
        }

        /**
         * Styles and fills the header for one category. Stacks get no leading icon (resource 0),
         * and other categories get their iconResource. Every row starts with the down arrow, so a
         * bound row looks collapsed until expand() runs.
         */
        fun bindCategory(group: Category) {
            ViewStyler.setTextColor(titleView, textColor)
            ViewStyler.setFontName(titleView, boldFontName)
            titleView.text = group.name
            // Stacks and topics use different accessibility texts. A missing localization or text
            // leaves an empty description rather than null.
            titleView.contentDescription =
                (if (group.isStack) ConsentConfigManager.instance.localization?.accessibilityStackInfo
                    ?: "" else ConsentConfigManager.instance.localization?.accessibilityTopic)
                    ?: ""
            ViewStyler.setIconResource(
                titleView, if (group.isStack) 0
                else group.iconResource, R.drawable.lr_privacy_manager_ic_arrow_down
            )

            if (titleView.compoundDrawables.isNotEmpty()) {
                // Compound drawables are ordered left, top, right, bottom, so index 0 is the
                // category icon and index 2 is the arrow.
                val drawable = titleView.compoundDrawables[0]
                val drawableRight = titleView.compoundDrawables[2]
                if (drawable != null) {
                    val iconColor = ConsentConfigManager.instance.currentUiConfig?.paragraphFontColor
                    // Tinting is skipped when no colour is configured or the value is blank, which
                    // leaves the drawable's own colour.
                    if (iconColor != null && !iconColor.isBlank()) {
                        DrawableCompat.setTint(
                            DrawableCompat.wrap(drawable),
                            Color.parseColor(ConsentConfigManager.instance.currentUiConfig?.paragraphFontColor)
                        )
                    }
                }
                // The arrow gets the accent colour, the same tint that expand() and collapse()
                // apply.
                if (drawableRight != null) {
                    val arrowColor = ConsentConfigManager.instance.currentUiConfig?.accentFontColor
                    if (arrowColor != null && !arrowColor.isBlank()) {
                        DrawableCompat.setTint(
                            DrawableCompat.wrap(drawableRight),
                            Color.parseColor(ConsentConfigManager.instance.currentUiConfig?.accentFontColor)
                        )
                    }
                }
            }
        }
    }

    /**
     * Row for a category's details. It also serves as the click listener for its nested
     * TopicsAdapter.
     */
    inner class ChildViewHolder(itemView: View) : ChildHolder(itemView),
        TopicsAdapter.TopicClickListener {
        private val descriptionView: TextView
        private val noticeRecyclerView: RecyclerView
        private val auditLayout: ConstraintLayout
        private val auditTitleView: TextView
        private val auditResetView: TextView
        private val auditCopyView: TextView
        private val auditCodeView: TextView
        private val tipView: TextView

        /**
         * Every branch sets visibility explicitly. Holders are recycled, and without this they
         * would keep the audit panel, tip or nested list from a previously bound category.
         */
        fun bindDetails(description: String?, consentNoticeList: List<ConsentNotice>, stackDetailsList: List<Category>,
                        showAudit: Boolean, tipText: String
        ) {
            if (showAudit) {
                ViewStyler.setFontName(auditTitleView, boldFontName)
                ViewStyler.setFontName(auditResetView, regularFontName)
                ViewStyler.setFontName(auditCopyView, regularFontName)
                ViewStyler.setFontName(auditCodeView, regularFontName)
                ViewStyler.setTextColor(auditCodeView, accentColor)
                ViewStyler.setTextColor(auditTitleView, accentColor)
                ViewStyler.setTextColor(auditCopyView, ConsentConfigManager.instance.currentUiConfig?.accentFontColor)
                ViewStyler.setTextColor(auditResetView, ConsentConfigManager.instance.currentUiConfig?.accentFontColor)
                // The audit id is read fresh on each bind, so a reset made elsewhere appears when
                // the row is rebound.
                auditCodeView.text = LRPrivacyManager.getAuditId()
                ConsentConfigManager.instance.localization?.run {
                    ViewStyler.setButtonText(auditResetView, resetMyAuditId)
                    ViewStyler.setButtonText(auditCopyView, copyToClipboard)
                    auditTitleView.text = myAuditId
                }

                auditLayout.visibility = View.VISIBLE
                // Copies whatever the code view currently shows, which after a reset is the new
                // id, and confirms with a toast using the localized copy label.
                auditCopyView.setOnClickListener {
                    val clip = ClipData.newPlainText("text", auditCodeView.text);
                    val clipboardManager =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?;
                    clipboardManager?.setPrimaryClip(clip);
                    Toast.makeText(
                        context, ConsentConfigManager.instance.localization?.copyToClipboard,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // The code view is handed to the dialog callback so that a confirmed reset
                // replaces the displayed id in place.
                auditResetView.setOnClickListener {
                    showResetAuditDialog(
                        auditCodeView
                    )
                }
            } else {
                auditLayout.visibility = View.GONE
            }

            ViewStyler.setFontName(tipView, regularFontName)
            // An empty or whitespace-only tip hides the view. Otherwise the localized tip label
            // and a newline come before the text, so label "Tip" and text "Use X" give "Tip\nUse
            // X". Without a label, only the tip text shows.
            if (!tipText.isBlank()) {
                tipView.visibility = View.VISIBLE
                ViewStyler.setTextColor(tipView, ConsentConfigManager.instance.currentUiConfig?.tabTitleFontColor)
                tipView.text = (ConsentConfigManager.instance.localization?.tip?.plus("\n") ?: "") + tipText
            } else {
                tipView.visibility = View.GONE
            }

            ViewStyler.setTextColor(descriptionView, accentColor)
            // Links fall back to a fixed colour literal when no accent colour is configured.
            val linkColor = ConsentConfigManager.instance.currentUiConfig?.accentFontColor ?: "#ff8b00"
            ViewStyler.setLinkColor(descriptionView, linkColor)
            ViewStyler.setFontName(descriptionView, regularFontName)

            descriptionView.text =
                HtmlFormatter.format(description)
            // LinkMovementMethod makes the links in the formatted HTML clickable.
            descriptionView.movementMethod = LinkMovementMethod.getInstance()
            // Notices take precedence: the stack list is used only when there are no notices. When
            // both lists are empty, the nested list is hidden.
            if (consentNoticeList.isNotEmpty()) {
                noticeRecyclerView.layoutManager = LinearLayoutManager(context)
                // A new TopicsAdapter is created on each bind, with this holder as its listener so
                // that notice clicks reach onItemClicked below.
                noticeAdapter = TopicsAdapter(textColor, this, boldFontName)
                noticeRecyclerView.adapter = noticeAdapter
                noticeRecyclerView.visibility = View.VISIBLE
                noticeAdapter?.setNotices(consentNoticeList)
            } else if (stackDetailsList.isNotEmpty()) {
                // Both colour arguments receive the paragraph font colour. The fonts come from the
                // global custom-font config, not from the fonts passed to this adapter.
                stackAdapter = StackDetailsAdapter(
                    context,
                    stackDetailsList,
                    ConsentConfigManager.instance.currentUiConfig?.paragraphFontColor,
                    ConsentConfigManager.instance.currentUiConfig?.paragraphFontColor,
                    ConsentConfigManager.instance.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidRegularFontName
                        ?: "",
                    ConsentConfigManager.instance.configuration?.uiConfig?.globalUiConfig?.androidCustomFont?.androidBoldFontName
                        ?: ""
                )
                noticeRecyclerView.layoutManager = LinearLayoutManager(context)
                noticeRecyclerView.adapter = stackAdapter
                noticeRecyclerView.visibility = View.VISIBLE
            } else {
                noticeRecyclerView.visibility = View.GONE
            }
        }

        override fun onItemClicked(
            groupIndex: Int,
            childIndex: Int,
            noticeDescriptionIndex: Int
        ) {
            // Forwards the three indices unchanged to the listener given to the adapter.
            itemClickListener.onItemClicked(groupIndex, childIndex, noticeDescriptionIndex)
        }

        init {
            descriptionView = itemView.findViewById(R.id.pmGroupDescTv)
            noticeRecyclerView = itemView.findViewById(R.id.pmGroupRv)
            auditLayout = itemView.findViewById(R.id.pmGroupAuditLayout)
            auditTitleView = itemView.findViewById(R.id.pmAuditTitleTv)
            auditResetView = itemView.findViewById(R.id.pmAuditResetTv)
            auditCopyView = itemView.findViewById(R.id.pmAuditCopyTv)
            auditCodeView = itemView.findViewById(R.id.pmAuditCodeTv)
            tipView = itemView.findViewById(R.id.pmTipTv)
        }
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): ChildViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(
            R.layout.lr_privacy_manager_item_group_child, parent, false
        )
        return ChildViewHolder(view)
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(
            R.layout.lr_privacy_manager_item_group_parent, parent, false
        )
        return GroupViewHolder(view)
    }

    /**
     * Rebuilds expansion state from each category's isExpanded flag, for use after those flags
     * change.
     */
    fun resetExpandedState() {
        syncExpandedState()
    }

    /**
     * Assumes every group is a Category. bindCategory is skipped when the holder is null.
     */
    override fun onBindGroupViewHolder(holder: GroupViewHolder?, index: Int, group: a_2<*>?) {
        holder?.bindCategory(group as Category)
    }

    override fun onBindChildViewHolder(holder: ChildViewHolder?, index: Int, group: a_2<*>?, childIndex: Int) {
        // The child at childIndex must be a Description. Its text becomes the body, while the
        // notice list, stack list and audit flag come from the parent category.
        val child = (group as Category).items[childIndex] as Description
        // A null tip becomes an empty string, which bindDetails treats as blank, so the tip view
        // is hidden.
        holder?.bindDetails(
            child.text, group.noticeList, group.stackDetailsList, group.isAudit,
            child.tip ?: ""
        )
    }

    /**
     * Receives clicks on notices inside an expanded category, identified by group, child and
     * notice-description index.
     */
    interface ItemClickListener {
        fun onItemClicked(groupIndex: Int, childIndex: Int, noticeDescriptionIndex: Int)
    }

    /**
     * Dialog callback that reacts only to the first button: it resets the audit id and shows the
     * new id in the given view.
     */
    internal class ResetAuditCallback(private val textView: TextView) : AuditIdDialog.Callback {
        override fun onButton1Clicked() {
            LRPrivacyManager.resetAuditId()
            textView.text = LRPrivacyManager.getAuditId()
        }
    }
}
