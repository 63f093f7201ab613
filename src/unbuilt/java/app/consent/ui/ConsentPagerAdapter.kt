/*
 * Supplies a ViewPager with two fixed pages, PurposesListScreen then VendorsListScreen, and only
 * the visible page is resumed.
 */
package app.consent.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.selmemex.mobilesdk.ui.fragment.PurposesListScreen
import com.selmemex.mobilesdk.ui.fragment.VendorsListScreen

class ConsentPagerAdapter(
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(
    fragmentManager,
    FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {

    /**
     * Created once per adapter, so each position returns the same instance; a position other than
     * 0 or 1 throws.
     */
    private var fragments: List<Fragment> = listOf(PurposesListScreen(), VendorsListScreen())

    override fun getCount() = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]
}
