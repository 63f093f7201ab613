/*
 * Computes bit lengths for the vendor and publisher restriction sections of a TC string, writes
 * them into a BitSource, and renders vendor sets as strings with one character per id. Each writer
 * takes a start position and returns the position just after what it wrote, so calls can be
 * chained. Range lengths come from VendorRange.bitLength and range writing from
 * VendorRange.writeTo, with a 12-bit entry count in front of each range list.
 */
package app.consent2

import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import bitvector.BitSource
import vendorrange.VendorRange

/**
 * Size computation and encoding helpers for TC string bit fields and publisher restrictions.
 */
class BitFieldCodec {
    companion object {
        /**
         * Adds a 12-bit count header to the summed range lengths, so an empty list gives 12.
         */
        private fun computeRangesBitLength(ranges: List<VendorRange>): Int {
            var len = 12 // number of entries
            for (range in ranges) {
                len += range.bitLength()
            }
            return len
        }

        /**
         * A null set gives only the 12-bit header. Each entry adds 8 bits plus its own range list
         * with that list's header, and a null entry counts as having no vendors.
         */
        fun computeRestrictionsBitLength(restrictions: Set<PublisherRestrictionEntry?>?): Int {
            var len = 12 // number of entries
            if (restrictions == null) {
                return len
            }

            for (restriction in restrictions) {
                val vendorIds = restriction?.vendors ?: emptySet()
                val ranges = VendorIdCodec.toRanges(vendorIds)
                len += 8 + BitFieldCodec.computeRangesBitLength(ranges) // purposeId + restrictionType
            }

            return len
        }

        fun computeVendorSectionBitLength(vendorBits: Set<Int>, vendorRanges: List<VendorRange>): Int {
            // Returns the smaller of the highest id, which is the bitfield length, and the range
            // list length; an empty set gives 0.
            return (vendorBits.maxOrNull() ?: 0).coerceAtMost(
                BitFieldCodec.computeRangesBitLength(vendorRanges)
            )
        }

        fun writeRanges(bits: BitSource, start: Int, ranges: List<VendorRange>): Int {
            var pos = start
            bits.setInt(pos, 12, ranges.size)
            pos += 12
            for (range in ranges) {
                pos = range.writeTo(bits, pos)
            }
            return pos
        }

        fun writeBitField(bits: BitSource, start: Int, vendorsBitField: Set<Int>): Int {
            val vendorsMaxId = vendorsBitField.maxOrNull() ?: 0
            // Bit start+i holds vendor i+1, so {1,3} writes 1,0,1 and the method returns start+3.
            for (i in 0..<vendorsMaxId) {
                if (vendorsBitField.contains(i + 1)) {
                    bits.setBit(start + i)
                } else {
                    bits.clearBit(start + i)
                }
            }
            return start + (vendorsBitField.maxOrNull() ?: 0)
        }

        fun toBitString(maxId: Int, ids: Set<Int>?): String {
            val s = StringBuilder()
            for (i in 0..<maxId) {
                s.append(if (ids!!.contains(i + 1)) "1" else "0")
            }
            return s.toString()
        }

        fun toRestrictionString(restriction: PublisherRestrictionEntry): String {
            val maxId = restriction.vendors?.let { it.maxOrNull() } ?: 0
            val s = StringBuilder()
            for (i in 0..<maxId) {
                s.append(if (restriction.vendors!!.contains(i + 1)) restriction.restrictionType else "_")
            }
            return s.toString()
        }

        /**
         * At each non-underscore position, later strings overwrite earlier ones: "1__" then "_2_2"
         * gives "12_2". An empty list gives an empty string.
         */
        fun mergeRestrictionStrings(restrictionStrings: List<String>): String {
            val s = StringBuilder()
            val longestString = restrictionStrings.maxByOrNull { it.length }
            s.append("_".repeat(longestString?.length ?: 0))
            for (restrictionString: CharSequence in restrictionStrings) {
                for (i in restrictionString.indices) {
                    val char = restrictionString[i]
                    if (char != '_') {
                        s.setCharAt(i, char)
                    }
                }
            }
            return s.toString()
        }
    }
}
