/*
 * Renders storage disclosures as cards, each with labelled identifier, storage type, cookie
 * refresh, maximum age and host lines, plus a collapsible list of purpose names. setDisclosures
 * stores the list and refreshes every row. onCreateViewHolder inflates the binding and captures
 * the Context. onBindViewHolder styles each row, fills or hides each line, and builds a nested
 * CategoryAdapter from the disclosure's purpose ids, which it looks up in the shared
 * ConsentConfigManager configuration. Tapping the purposes header calls toggleExpand, which flips
 * the nested list and swaps the arrow; colours, fonts, labels and language are fixed at
 * construction for all rows.
 */
package app.consent.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.consent.ConsentConfigManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.Disclosure
import com.selmemex.mobilesdk.model.DisclosureType
import com.selmemex.mobilesdk.model.SwitchCategory
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.util.DurationFormatter
import databinding.DisclosureItemBinding
import styling.ViewStyler
import java.util.Locale

/**
 * Adapter responsible for binding list of disclosures to a recycler view and also manges the expand/collapse action
 */
class DisclosureAdapter(
    private val textColor: String?,
    private val boldFontName: String,
    private val regularFontName: String,
    private val backgroundColor: String?,
    private val localization: LangLocalization?,
    private val language: String
) : RecyclerView.Adapter<DisclosureAdapter.DisclosureViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder and used to load arrow drawables and build the
     * nested layout manager; RecyclerView creates a holder before binding it, so this is set
     * before onBindViewHolder or toggleExpand reads it.
     */
    private lateinit var context: Context
    /**
     * Read with safe calls and starts empty, so the list shows zero rows until setDisclosures is
     * called.
     */
    private var disclosures: List<Disclosure>? = listOf()
    /**
     * Reassigned on each bind of a row that has purposes, so it refers to the nested adapter of
     * the most recently bound row.
     */
    private var purposesAdapter: CategoryAdapter? = null


    class DisclosureViewHolder(itemBinding: DisclosureItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        val container: ConstraintLayout = itemBinding.clDisclosureItem
        val identifierView: TextView = itemBinding.tvIdentifier
        val storageTypeView: TextView = itemBinding.tvStorageType
        val maxAgeView: TextView = itemBinding.tvMaxStorageDuration
        val refreshCookieView: TextView = itemBinding.tvRefreshCookie
        val hostView: TextView = itemBinding.tvHost
        val expandableTitle: View = itemBinding.disclosureExpandableTitle.root
        val expandTitleView: TextView = itemBinding.disclosureExpandableTitle.tvExpandTitle
        val purposesGroup: RecyclerView = itemBinding.rvPurposesGroup
    }


    /**
     * Joins label and value as "label: value" and bolds only the label, e.g. label "Type" and
     * value "Cookie" give "Type: Cookie" with the first four characters bold.
     */
    private fun createBoldLabel(label: String, value: String): SpannableString {
        val labelValue = SpannableString(label + ": " + value)
        labelValue.setSpan(
            StyleSpan(Typeface.BOLD),
            0, label.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return labelValue
    }

    /**
     * Flips the nested list first and then picks the arrow from the new state: up when the list is
     * now shown, down when hidden, tinted with the accent colour.
     */
    private fun toggleExpand(holder: DisclosureViewHolder, v: View) {
        holder.purposesGroup.visibility =
            if (holder.purposesGroup.visibility == View.VISIBLE) View.GONE
            else View.VISIBLE
        val imageResId = if (holder.purposesGroup.visibility == View.VISIBLE) {
            R.drawable.lr_privacy_manager_ic_arrow_up
        } else
            R.drawable.lr_privacy_manager_ic_arrow_down_white
        ViewStyler.setTintedDrawable(
            holder.expandTitleView,
            ContextCompat.getDrawable(context, imageResId),
            ConsentConfigManager.instance.getUiConfig()?.accentFontColor
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisclosureViewHolder {
        context = parent.context
        // attachToParent is false because RecyclerView adds the item view itself.
        val itemBinding = DisclosureItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return DisclosureViewHolder(itemBinding)
    }


    fun setDisclosures(disclosureResults: List<Disclosure>) {
        disclosures = disclosureResults
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return disclosures?.size ?: 0
    }


    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun onBindViewHolder(holder: DisclosureViewHolder, position: Int) {
        // Text and visibility are set on both branches below because a recycled holder keeps the
        // last disclosure's state; a null entry leaves these views as they were, and only the
        // purposes section is hidden, since expandedCategories stays empty.
        val disclosure = disclosures?.get(position)
        val expandedCategories = ArrayList<SwitchCategory>()
        disclosure?.run {
            ViewStyler.setTextColor(holder.identifierView, textColor)
            ViewStyler.setTextColor(holder.storageTypeView, textColor)
            ViewStyler.setTextColor(holder.maxAgeView, textColor)
            ViewStyler.setTextColor(holder.refreshCookieView, textColor)
            ViewStyler.setTextColor(holder.hostView, textColor)
            ViewStyler.setTextColor(holder.expandTitleView, textColor)
            ViewStyler.setFont(holder.identifierView, boldFontName)
            ViewStyler.setFont(holder.storageTypeView, boldFontName)
            ViewStyler.setFont(holder.maxAgeView, boldFontName)
            ViewStyler.setFont(holder.refreshCookieView, boldFontName)
            ViewStyler.setFont(holder.hostView, boldFontName)
            ViewStyler.setFont(holder.expandTitleView, boldFontName)
            // Only a GradientDrawable background is recoloured; any other background type is left
            // unchanged.
            val drawable = holder.container.background
            val shapeDrawable = drawable?.current as? GradientDrawable
            shapeDrawable?.run {
                ViewStyler.setFillColor(this, backgroundColor)
            }

            if (identifier.isNullOrEmpty()) {
                holder.identifierView.visibility = View.GONE
            } else {
                holder.identifierView.text = createBoldLabel(
                    localization?.identifier ?: "",
                    identifier ?: ""
                )
                holder.identifierView.visibility = View.VISIBLE
            }

            // A missing type hides both the type line and the refresh line, because refresh status
            // is shown only for typed cookies.
            if (type?.name.isNullOrEmpty()) {
                holder.storageTypeView.visibility = View.GONE
                holder.refreshCookieView.visibility = View.GONE
            } else {
                // The enum name is lowercased and then its first letter is title-cased, so COOKIE
                // is shown as "Cookie".
                holder.storageTypeView.text = createBoldLabel(
                    localization?.type ?:"",
                    type?.name?.lowercase(Locale.getDefault())?.replaceFirstChar {
                        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                    } ?: ""
                )
                holder.storageTypeView.visibility = View.VISIBLE
                // Shown only for cookies whose refresh flag is known; true picks the refreshing
                // text and false the not-refreshing text.
                if (type == DisclosureType.COOKIE && cookieRefresh != null) {
                    holder.refreshCookieView.visibility = View.VISIBLE
                    val value =
                        if (cookieRefresh == true) localization?.refreshingCookieText ?:"" else localization?.notRefreshingCookieText ?:""
                    holder.refreshCookieView.text = createBoldLabel(
                        localization?.deviceStorageCookieRefresh ?:"",
                        value
                    )
                } else {
                    holder.refreshCookieView.visibility = View.GONE
                }
            }
            // Only a positive age is shown, so null or 0 hides the line; Locale.forLanguageTag
            // needs API 21, so older devices format the duration in English.
            if (maxAgeSeconds != null && maxAgeSeconds!! > 0) {
                holder.maxAgeView.text = createBoldLabel(
                    localization?.maxAgeSeconds ?: "",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        DurationFormatter(Locale.forLanguageTag(language)).format(maxAgeSeconds!!)
                    else
                        DurationFormatter(Locale.ENGLISH).format(maxAgeSeconds!!)
                )
                holder.maxAgeView.visibility = View.VISIBLE
            } else {
                holder.maxAgeView.visibility = View.GONE
            }
            if (domain.isNullOrEmpty()) {
                holder.hostView.visibility = View.GONE
            } else {
                holder.hostView.text = createBoldLabel(
                    localization?.domain ?: "",
                    domain ?: ""
                )
                holder.hostView.visibility = View.VISIBLE
            }

            // Manage expand list
            purposes?.forEach { pid ->
                val purposeName =
                    ConsentConfigManager.instance.getConfig()?.purposesList?.find { it.id == pid.toInt() }
                        ?.getTranslated(language)?.name
                // One entry is added per purpose id, even when no configured purpose matches; in
                // that case its name is null.
                expandedCategories.add(
                    SwitchCategory(1, purposeName, 0, false, false, 104)
                )
            }
        }

        // The header and nested list are set up only when at least one purpose was collected; the
        // arrow starts pointing down because the list is reset to collapsed.
        if (expandedCategories.isNotEmpty()) {
            holder.expandTitleView.text = localization?.purposes ?: ""
            holder.expandTitleView.contentDescription =
                localization?.accessibilityDisclosurePurpose ?: ""
            ViewStyler.setTintedDrawable(
                holder.expandTitleView,
                ContextCompat.getDrawable(
                    context,
                    R.drawable.lr_privacy_manager_ic_arrow_down_white
                ),
                ConsentConfigManager.instance.getUiConfig()?.accentFontColor
            )
            // Setting the listener on every bind replaces the one left by a previous row in this
            // recycled holder.
            holder.expandableTitle.setOnClickListener {
                toggleExpand(holder, it)
            }

            // Purpose RecyclerView
            purposesAdapter =
                CategoryAdapter(
                    categories = null,
                    textColor = textColor,
                    boldFontName = boldFontName,
                    regularFontName = regularFontName
                )
            // Each bind gives the nested list a fresh layout manager and adapter and disables its
            // nested scrolling so the outer list handles scrolling.
            holder.purposesGroup.layoutManager = LinearLayoutManager(context)
            holder.purposesGroup.adapter = purposesAdapter
            holder.purposesGroup.visibility = View.GONE
            holder.purposesGroup.setHasFixedSize(false)
            holder.purposesGroup.isNestedScrollingEnabled = false
            purposesAdapter?.setCategories(expandedCategories)
            holder.expandTitleView.visibility = View.VISIBLE
        } else {
            holder.expandTitleView.visibility = View.GONE
            holder.purposesGroup.visibility = View.GONE
            // Clearing the listener stops a recycled row without purposes from toggling a stale
            // nested list.
            holder.expandableTitle.setOnClickListener(null)
        }
    }
}
