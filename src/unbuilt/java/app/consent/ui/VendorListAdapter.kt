/*
 * Shows a mixed list of VendorAdapterItem rows in a RecyclerView, choosing a layout and view
 * holder from each item's type and handing the binding work to separate binder objects.
 * onCreateViewHolder and onBindViewHolder switch on the same codes 1 to 8, so the holder built for
 * a code matches the cast its bind branch makes. The backing list is shared with the caller and
 * changed in place by updateItems, and each list change is followed by a full
 * notifyDataSetChanged. The read-only flags are plain fields that are read only when a purpose row
 * is bound.
 */
package app.consent.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.VendorAdapterItem
import com.selmemex.mobilesdk.model.configuration.LangLocalization
import com.selmemex.mobilesdk.model.configuration.UiConfig
import consent.view.ButtonBinder
import consent.view.ButtonViewHolder
import consent.view.DisclosureBinder
import consent.view.DisclosureViewHolder
import consent.view.ExpandableBinder
import consent.view.ExpandableViewHolder
import consent.view.HtmlBinder
import consent.view.HtmlViewHolder
import consent.view.PurposeBinder
import consent.view.PurposeListener
import consent.view.PurposeViewHolder
import consent.view.ShowHideListener
import consent.view.SwitchVendorBinder
import consent.view.SwitchVendorViewHolder
import consent.view.VendorItemHolder
import consent.view.VendorStatusBinder
import databinding.ButtonItemBinding
import databinding.DisclosureItemBinding
import databinding.ExpandableItemBinding
import databinding.HtmlItemBinding
import databinding.PurposeItemBinding
import databinding.VendorItemBinding

/**
 * Item type 1..8 picks the holder and binder. A null or unknown type gets an ExpandableViewHolder
 * from the switch-group layout.
 */
internal class VendorListAdapter(
    listType: Int,
    private val vendorListId: Int,
    private val titleFontName: String?,
    private val subtitleFontName: String?,
    private val boldFontName: String?,
    private val regularFontName: String?,
    private val context: Context,
    private val localization: LangLocalization?,
    private val uiConfig: UiConfig?,
    private var vendorItems: MutableList<VendorAdapterItem>,
    private val switchListeners: PurposeListener,
    private val showHideListener: ShowHideListener,
    private val primaryLabel: String?,
    private val secondaryLabel: String?,
    private val switchEnabled: Boolean,
    private val expandAll: Boolean,
    private var purposesReadOnly: Boolean,
    private var vendorsReadOnly: Boolean,
    private var legitimateInterestReadOnly: Boolean,
    private var showAllVendors: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Keeps the caller's list, and later updateItems calls mutate that same list.
     */
    fun setItems(items: MutableList<VendorAdapterItem>) {
        // Any later change the caller makes to this list goes unseen by RecyclerView until some
        // notify call follows.
        vendorItems = items
        // No diff is computed, so every visible row is rebound and any row animations are skipped.
        notifyDataSetChanged()
    }

    /**
     * With add true the items are inserted as a block, keeping their order. With add false they
     * are removed from the shared list.
     */
    fun updateItems(
        items: List<VendorAdapterItem>,
        add: Boolean,
        referenceIndex: Int,
    ) {
        // referenceIndex must be 0..size. Larger values are clamped to size-1, so with size 5 and
        // ref 7 the items are inserted at 4, before the last item.
        val index = when {
            // A referenceIndex equal to size is kept as it is, so with size 5 and ref 5 the items
            // are appended after the last item. Clamping applies only above size.
            referenceIndex > vendorItems.size -> vendorItems.size - 1
            else -> referenceIndex
        }
        // Removal matches by equals, drops every occurrence and ignores referenceIndex.
        if (add) vendorItems.addAll(index, items)
        else vendorItems.removeAll(items)
        // Notifies even when removeAll found nothing to remove.
        notifyDataSetChanged()
    }

    /**
     * Stored as purposesReadOnly and read by PurposeBinder. Without a notify, only rows bound
     * later see it.
     */
    fun setPurposesEnabled(readOnly: Boolean) {
        purposesReadOnly = readOnly
    }

    /**
     * Same pattern as setPurposesEnabled: vendorsReadOnly reaches only PurposeBinder for type 2
     * rows, and only rows bound after this call use the new value.
     */
    fun setVendorsEnabled(readOnly: Boolean) {
        vendorsReadOnly = readOnly
    }

    /**
     * Reads the live size of the shared list, so outside changes affect the count straight away.
     */
    override fun getItemCount() = vendorItems.size

    /**
     * A null type maps to 0, which onBindViewHolder does not handle, so such rows stay unbound.
     */
    override fun getItemViewType(position: Int) = vendorItems[position].type ?: 0

    /**
     * Dispatches on holder.itemViewType, the code the holder was created for, and does not read
     * the item's type again.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Type 1 passes the name, or the fallback text, to HtmlBinder together with the title
            // font, primaryLabel and uiConfig.
            1 -> {
                // A null name falls back to a break point plus the legitimate-interest note.
                val name = vendorItems[position].name
                    ?: ("" + context.getString(R.string.html_break_point) + localization?.legitimateInterestNote)
                HtmlBinder.bind(
                    titleFontName,
                    name,
                    holder as HtmlViewHolder,
                    primaryLabel,
                    uiConfig
                )
            }
            // Receives no item data, only adapter-wide settings and flags.
            2 ->
                PurposeBinder.bindPurposeItem(
                    vendorListId,
                    subtitleFontName,
                    boldFontName,
                    regularFontName,
                    holder as PurposeViewHolder,
                    context,
                    primaryLabel,
                    secondaryLabel,
                    switchListeners,
                    localization,
                    uiConfig,
                    switchEnabled,
                    expandAll,
                    purposesReadOnly,
                    vendorsReadOnly,
                    legitimateInterestReadOnly,
                    showAllVendors
                )
            // Nulls are replaced before binding: a null name becomes empty text, a null id becomes
            // 0 and a null contentDescription becomes empty text.
            3 ->
                ExpandableBinder.bind(
                    holder as ExpandableViewHolder,
                    secondaryLabel,
                    showHideListener,
                    uiConfig,
                    vendorItems[position].name ?: "",
                    vendorItems[position].id ?: 0,
                    vendorItems[position].contentDescription ?: ""
                )
            // Types 4 and 6 share VendorItemBinding but use different holders and binders. Only
            // type 6 gets vendorListId.
            4 ->
                VendorStatusBinder.bindVendorStatus(
                    holder as VendorItemHolder,
                    vendorItems[position],
                    position,
                    primaryLabel,
                    vendorItems[position].isTurned ?: false
                )
            // The whole item goes to DisclosureBinder, which reads its fields, together with
            // primaryLabel.
            5 ->
                DisclosureBinder.bind(
                    holder as DisclosureViewHolder,
                    vendorItems[position],
                    primaryLabel
                )
            // A null isTurned is passed as false, so the switch shows as off. Position is passed
            // so the binder can report which row changed.
            6 ->
                SwitchVendorBinder.bind(
                    holder as SwitchVendorViewHolder,
                    vendorItems[position],
                    position,
                    primaryLabel,
                    vendorItems[position].isTurned ?: false,
                    vendorListId,
                )
            // Uses no item data at all. The last argument is always false for these rows.
            7 ->
                ButtonBinder.bind(
                    holder as ButtonViewHolder,
                    context,
                    primaryLabel,
                    uiConfig,
                    false
                )
            // Bound exactly like type 5.
            8 ->
                DisclosureBinder.bind(
                    holder as DisclosureViewHolder,
                    vendorItems[position],
                    primaryLabel
                )
        }
    }

    /**
     * viewType is the value from getItemViewType, so a null item type arrives here as 0 and takes
     * the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Uses the adapter's context, not the parent's, so inflated rows take that context's
        // theme.
        val layoutInflater = LayoutInflater.from(context)
        // Each numbered branch here must stay paired with the branch of the same number in
        // onBindViewHolder, because the bind branch casts the holder to the class created here.
        return when (viewType) {
            1 ->
                HtmlViewHolder(
                    HtmlItemBinding.inflate(layoutInflater, parent, false)
                )
            2 ->
                PurposeViewHolder(
                    PurposeItemBinding.inflate(layoutInflater, parent, false)
                )
            3 ->
                ExpandableViewHolder(
                    ExpandableItemBinding.inflate(layoutInflater, parent, false)
                )
            // Type 4 builds a VendorItemHolder, and type 6 builds a SwitchVendorViewHolder from
            // the same binding class.
            4 ->
                VendorItemHolder(
                    VendorItemBinding.inflate(layoutInflater, parent, false)
                )
            5 ->
                DisclosureViewHolder(
                    DisclosureItemBinding.inflate(layoutInflater, parent, false)
                )
            6 ->
                SwitchVendorViewHolder(
                    VendorItemBinding.inflate(layoutInflater, parent, false)
                )
            7 ->
                ButtonViewHolder(
                    ButtonItemBinding.inflate(layoutInflater, parent, false)
                )
            // Built exactly like type 5, so holders for types 5 and 8 have the same class and
            // layout but are pooled apart by view type.
            8 ->
                DisclosureViewHolder(
                    DisclosureItemBinding.inflate(layoutInflater, parent, false)
                )
            else ->
                ExpandableViewHolder(
                    layoutInflater.inflate(
                        R.layout.lr_privacy_manager_switch_group_parent,
                        parent,
                        false
                    ).run { ExpandableItemBinding.bind(this) }
                )
        }
    }

}
