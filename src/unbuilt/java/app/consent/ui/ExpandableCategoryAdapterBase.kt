/*
 * Expandable-list base for category groups that can rebuild the per-group expanded flags from the
 * categories themselves.
 */
package app.consent.ui

import com.selmemex.mobilesdk.model.Category
import com.selmemex.mobilesdk.ui.expandablelist.model.a_2
import expandable.ExpandableAdapter
import viewholders.ChildHolder
import viewholders.GroupHolder

abstract class ExpandableCategoryAdapterBase<GVH : GroupHolder, CVH : ChildHolder>(groups: List<a_2<*>>) :
    ExpandableAdapter<GVH, CVH>(groups) {
    // Copies each category's expanded flag into the adapter's expansion state
    fun syncExpandedState() {
        // Allocates a fresh array sized to the current groups. Every group must be a Category.
        expandableList.expandedGroups = BooleanArray(getGroups().size)
        for (i in getGroups().indices) expandableList.expandedGroups[i] = (getGroups()[i] as Category).isExpanded
    }
}
