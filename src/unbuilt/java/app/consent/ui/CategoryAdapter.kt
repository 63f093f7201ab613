/*
 * Binds a list of SwitchCategory items into RecyclerView rows, each with a name, an optional
 * switch and a status label. Rows of type 104 become indented bullet lines with no switch and no
 * click handling. Every other row shows either a switch or a localized on, off or always-on label,
 * chosen from arrowMode, showSwitch, isLocked and type, and takes its colours and fonts from the
 * constructor and ConsentConfigManager. Taps on a row or its switch go to the optional
 * CategoryClickListener with the position, type and id. The list stays empty, so getItemCount
 * returns zero, until setCategories is called.
 */
package app.consent.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import app.consent.ConsentConfigManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.SwitchCategory
import databinding.CategoryItemBinding
import extensions.applyFont
import extensions.applyForegroundColor
import extensions.applyTextColor
import extensions.clrSwitchColor
import extensions.isDarkMode
import extensions.setDrawables

class CategoryAdapter(
    private val listener: CategoryClickListener?,
    private val textColor: String?,
    private val arrowMode: Boolean = false,
    private val boldFontName: String,
    private val regularFontName: String,
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    private var categories: List<SwitchCategory>? = emptyList()
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first holder is
     * created; binding code falls back to defaults when it is null.
     */
    private var context: Context? = null

    /**
     * Caches the four row views from the binding; the setters are private, so only construction
     * assigns them.
     */
    class CategoryViewHolder(itemBinding: CategoryItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {
        var nameView: TextView = itemBinding.tvGroupName
            private set
        var switchLabelView: TextView = itemBinding.tvGroupSwitch
            private set
        var switchView: SwitchCompat = itemBinding.swGroup
            private set
        var parentLayout: ConstraintLayout = itemBinding.layoutParentGroup
            private set
    }

    /**
     * Both callbacks receive the row position together with the category's type and id, so the
     * receiver can act without reading the list.
     */
    interface CategoryClickListener {
        fun onItemNameClicked(position: Int, categoryType: Int, categoryId: Int)
        fun onSwitchItemClicked(position: Int, categoryType: Int, categoryId: Int)
    }

    override fun getItemCount(): Int {
        return categories?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        context = parent.context
        return CategoryViewHolder(
            CategoryItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    /**
     * Replaces the list reference and rebinds every row; the list is not copied.
     */
    fun setCategories(list: List<SwitchCategory>) {
        categories = list
        notifyDataSetChanged()
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories?.get(position)
        category?.let {

            // Type 104 is checked first, so none of the switch, label or asterisk logic below
            // applies to these rows.
            if (it.type == 104) {
                // bulleted line without a switch
                holder.nameView.maxLines = 2
                val bullet = "     \u2022     "
                holder.nameView.text = "$bullet${it.name}"
                // A first-line margin of 0 and a rest margin of 50 px make a wrapped second line
                // start to the right of the bullet instead of under it.
                holder.nameView.text = createIndentedText("$bullet${it.name}", 0, 50)
                // The 10 and 8 px fallbacks apply only when context is null.
                holder.nameView.setPadding(
                    context?.resources?.getDimension(R.dimen.lr_privacy_manager_small_padding_disclosures)?.toInt() ?: 10,
                    0,
                    0,
                    context?.resources?.getDimension(R.dimen.lr_privacy_manager_small_padding)?.toInt() ?: 8
                )
                // Holders are recycled, so the switch and label hidden here must be shown again by
                // the branch below.
                holder.switchView.visibility = View.GONE
                holder.switchLabelView.visibility = View.GONE
                holder.nameView.applyTextColor(textColor)
                holder.nameView.setDrawables(it.iconResource, 0)
                // A bullet row is not clickable: drop the listeners left from a recycled holder.
                holder.parentLayout.setOnClickListener(null)
                holder.switchView.setOnClickListener(null)
            } else {
                // Made visible again because this holder may have been a type 104 row before.
                holder.switchLabelView.visibility = View.VISIBLE
                // The name is formatted into the asterisk string resource; for example type 99
                // with id 5 gets it, while type 99 with id 12 does not.
                holder.nameView.text = if (isAsteriskRequired(it)) {
                    context?.getString(R.string.asterisk, it.name)
                } else {
                    it.name
                }

                if (arrowMode) {
                    if (it.showSwitch) {
                        with(holder.switchView) {
                            visibility = View.VISIBLE
                            holder.switchLabelView.text = ""
                            isChecked = it.isTurned
                            // Returning true for ACTION_MOVE consumes drag events, so sliding a
                            // finger does not move the switch; other events still reach it, so a
                            // tap toggles it.
                            setOnTouchListener { v, event -> isActionMove(v, event) }
                            this@CategoryAdapter.context?.let { ctx -> clrSwitchColor(isDarkMode(ctx), ctx) }
                        }
                    } else {
                        holder.switchView.visibility = View.GONE
                        holder.switchLabelView.text = ""
                        if (it.isLocked) holder.switchLabelView.text =
                            ConsentConfigManager.getLangLocalization()?.alwaysOn ?: ""
                    }
                } else {
                    // The order of the branches matters: types 99 and 97 get an empty label even
                    // when locked, and a locked item shows always-on even if showSwitch is true.
                    holder.switchLabelView.text = when {
                        (it.type == 99 || it.type == 97) -> ""
                        it.isLocked -> ConsentConfigManager.getLangLocalization()?.alwaysOn ?: ""
                        it.showSwitch -> if (it.isTurned) ConsentConfigManager.getLangLocalization()?.on
                            ?: "" else ConsentConfigManager.getLangLocalization()?.off ?: ""
                        else -> ConsentConfigManager.getLangLocalization()?.alwaysOn ?: ""
                    }
                    holder.switchView.visibility = View.GONE
                }

                holder.nameView.applyTextColor(textColor)
                holder.nameView.setDrawables(it.iconResource, 0)
                // Index 0 of compoundDrawables is the left drawable; it is tinted only when a
                // paragraph colour is configured, and that value must be a colour string
                // Color.parseColor accepts, or the call throws.
                if (holder.nameView.compoundDrawables.isNotEmpty() && holder.nameView.compoundDrawables[0] != null) {
                    if (!ConsentConfigManager.getUiConfig()?.paragraphFontColor.isNullOrBlank()) {
                        val wrapDrawable = DrawableCompat.wrap(holder.nameView.compoundDrawables[0]!!)
                        DrawableCompat.setTint(
                            wrapDrawable,
                            Color.parseColor(
                                ConsentConfigManager.getUiConfig()?.paragraphFontColor
                            )
                        )
                    }
                }


                // The lambdas capture the position given at bind time; setCategories rebinds all
                // rows, so it stays current after a list change.
                holder.parentLayout.setOnClickListener { view ->
                    dispatchNameClick(
                        position,
                        category,
                        view
                    )
                }
                holder.switchView.setOnClickListener { view ->
                    dispatchSwitchClick(
                        position,
                        category,
                        view
                    )
                }
                holder.nameView.applyFont(boldFontName)
                holder.switchLabelView.applyFont(regularFontName)
                holder.switchLabelView.applyTextColor(ConsentConfigManager.getUiConfig()?.paragraphFontColor)

                // View.setForeground exists only from API 23, so the ripple from the theme's
                // selectableItemBackground is applied only on M and later and only in arrow mode.
                context?.let { ctx ->
                    if (arrowMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val outValue = TypedValue()
                        ctx.theme?.resolveAttribute(
                            android.R.attr.selectableItemBackground,
                            outValue,
                            true
                        )
                        holder.parentLayout.foreground = ContextCompat.getDrawable(
                            ctx,
                            outValue.resourceId
                        )
                        holder.parentLayout.applyForegroundColor(textColor)
                    }
                }
                // The right arrow is set only in arrow mode; otherwise 0 is passed for that slot.
                holder.switchLabelView.setDrawables(0,
                    if (arrowMode) R.drawable.lr_privacy_manager_ic_arrow_right else 0)
                // Index 2 is the right drawable slot, tinted with the same paragraph colour rule
                // as the name icon.
                if (holder.switchLabelView.compoundDrawables.isNotEmpty() && holder.switchLabelView.compoundDrawables[2] != null) {
                    if (!ConsentConfigManager.getUiConfig()?.paragraphFontColor.isNullOrBlank()) {
                        val wrapDrawable =
                            DrawableCompat.wrap(holder.switchLabelView.compoundDrawables[2]!!)
                        DrawableCompat.setTint(
                            wrapDrawable,
                            Color.parseColor(
                                ConsentConfigManager.getUiConfig()?.paragraphFontColor
                            )
                        )
                    }
                }

                // Types 96, 97, 99, 100 and 101 share accessibilityBooleanConsent, type 98 uses
                // accessibilityBooleanLI, and any other type gets an empty description.
                holder.switchView.contentDescription = when (category.type) {
                    101, 100, 99, 97 -> ConsentConfigManager.getLangLocalization()?.accessibilityBooleanConsent ?: ""
                    96 -> ConsentConfigManager.getLangLocalization()?.accessibilityBooleanConsent ?: ""
                    98 -> ConsentConfigManager.getLangLocalization()?.accessibilityBooleanLI ?: ""
                    else -> ""
                }
            }
        }
    }

    /**
     * The span covers the whole text with flags 0, and the margins are in pixels.
     */
    private fun createIndentedText(text: String, firstIndent: Int, restIndent: Int): SpannableString {
        val result = SpannableString(text)
        result.setSpan(LeadingMarginSpan.Standard(firstIndent, restIndent), 0, text.length, 0)
        return result
    }

    private fun dispatchNameClick(
        position: Int,
        model: SwitchCategory,
        view: View
    ) {
        listener?.onItemNameClicked(
            position,
            model.type,
            model.id
        )
    }

    /**
     * Only the event's masked action is read; the view is not used.
     */
    private fun isActionMove(
        v: View,
        event: MotionEvent?
    ) = event?.actionMasked == MotionEvent.ACTION_MOVE

    /**
     * Type 101 needs the asterisk when it is not custom or its id is below 24, types 97 and 98
     * when the id is below 24, and types 99 and 100 when the id is below 12; for example a custom
     * type 101 with id 30 gets none.
     */
    private fun isAsteriskRequired(category: SwitchCategory) =
        (category.type == 101 && !category.isCustom) ||
                (category.type == 101 && category.id < 24) ||
                (category.type == 97 && category.id < 24) ||
                (category.type == 98 && category.id < 24) ||
                (category.type == 99 && category.id < 12) ||
                (category.type == 100 && category.id < 12)

    private fun dispatchSwitchClick(
        position: Int,
        model: SwitchCategory,
        view: View
    ) {
        listener?.onSwitchItemClicked(
            position,
            model.type,
            model.id
        )
    }
}
