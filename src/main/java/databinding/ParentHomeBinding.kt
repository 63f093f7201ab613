/*
 * Looks up the home screen's views once, when the binding is built, including the header and the
 * bottom bar. If an id is missing from the inflated layout, the `!!` throws a NullPointerException
 * at that point.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.ui.view.NavigationButton

/** View binding of parent_home.xml and its included header and bottom bar (written by hand: the build has no binding generator). */
class ParentHomeBinding private constructor(val root: ConstraintLayout) {
    /**
     * This is the same view as root, under the layout's own id name.
     */
    val pmHsParentLayout: ConstraintLayout = root
    /**
     * Each container is found in root first, and its children are then looked up inside that
     * container.
     */
    val pmHsHeaderLayout = Header(root.findViewById(R.id.pmHsHeaderLayout)!!)
    val clHomeScreenNavigation = Navigation(root.findViewById(R.id.clHomeScreenNavigation)!!)

    /** lr_privacy_manager_header.xml */
    class Header(val root: View) {
        val pmHsCloseButton: ImageView = root.findViewById(R.id.pmHsCloseButton)!!
        val pmHsLogo: ImageView = root.findViewById(R.id.pmHsLogo)!!
    }

    /** lr_privacy_manager_bottom_parent_full_state.xml, the bottom bar. */
    class Navigation(val root: ConstraintLayout) {
        val pmFirstTv: NavigationButton = root.findViewById(R.id.pmFirstTv)!!
        val pmSecondTv: NavigationButton = root.findViewById(R.id.pmSecondTv)!!
        val pmThirdTv: NavigationButton = root.findViewById(R.id.pmThirdTv)!!
        val pmHsFirstNavLink: TextView = root.findViewById(R.id.pmHsFirstNavLink)!!
        val pmHsSecondNavLink: TextView = root.findViewById(R.id.pmHsSecondNavLink)!!
    }

    companion object {
        /**
         * Inflating with no parent means the root's layout attributes are not applied until a
         * caller attaches root.
         */
        fun inflate(inflater: LayoutInflater) =
            ParentHomeBinding(inflater.inflate(R.layout.parent_home, null, false) as ConstraintLayout)
    }
}
