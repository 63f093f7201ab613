package app.consent2

import com.selmemex.mobilesdk.model.Vendor
import java.util.Comparator
import java.util.Locale

/**
 * Comparators objects for sorting lists of [Vendor]s.
 */
class VendorComparators {
    companion object : Comparator<Vendor> {
        /**
         * This Comparator sorts values with leading symbols to the bottom.
         * Vendors with a missing or empty name sort after all named ones; two names that both start
         * with a symbol are compared case-sensitively, otherwise names are compared ignoring case.
         *
         * @param v1
         * @param v2
         * @return Negative integer if this vendor's name should be sorted before other vendor's name;
         *         zero if this vendor's name should be sorted at the same time as other;
         *         positive integer if this vendor's name should be sorted after other vendor's name.
         */
        override fun compare(v1: Vendor, v2: Vendor): Int {
            // Returning here also keeps the first() calls below from running on an empty name.
            if (v1.name.isNullOrEmpty() || v2.name.isNullOrEmpty()) {
                return v1.name.isNullOrEmpty().compareTo(v2.name.isNullOrEmpty())
            }
            // When both names start with a symbol, String.compareTo orders them case-sensitively
            // by character code.
            if (!v1.name?.first()?.isLetterOrDigit()!! && !v2.name?.first()?.isLetterOrDigit()!!) {
                return v1.name!!.compareTo(v2.name!!)
            }
            // If only one name starts with a symbol, it sorts after the other, so "#Acme" follows
            // "Zeta". Otherwise, default-locale lowercasing makes "apple" and "Apple" equal.
            return when {
                !v1.name?.first()?.isLetterOrDigit()!! -> 1
                !v2.name?.first()?.isLetterOrDigit()!! -> -1
                else -> v1.name!!.lowercase(Locale.getDefault()).compareTo(v2.name!!.lowercase(Locale.getDefault()))
            }
        }
    }
}
