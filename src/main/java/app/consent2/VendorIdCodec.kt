package app.consent2

import bitvector.BitSource
import vendorrange.IdRangeEntry
import vendorrange.VendorRange as RangeEntry
import vendorrange.SingleIdEntry

/**
 * Decodes [Vendor] ids from [BitSource]s, encodes them as ranges and compares vendor lists.
 */
class VendorIdCodec {

    companion object {

        /**
         * Decodes a list of [Vendor] ids from a [BitSource] start at index `from`.  This assumes the vendor ids
         * are stored using a range encoding rather than a bitfield.
         *
         * @param from The bit index to start parsing vendor ids.
         * @param bits The source to read from.
         * @return The set of vendor ids from the bit index.
         */
        fun decodeVendors(from: Int, bits: BitSource): Set<Int> {
            // The entry count takes 12 bits, so at most 4095 entries. A zero count returns an
            // empty set.
            val total = bits.getInt(from, 12)
            val vendorSet = mutableSetOf<Int>()

            var i = from + 12

            for (range in 1..total) {
                // Each entry has a type bit followed by a 16-bit id. If the bit is set, a second
                // 16-bit id ends an inclusive range, so an entry takes 17 or 33 bits. For example,
                // count 2 with entries range 3–5 and single 9 reads 62 bits and yields {3,4,5,9}.
                val type = bits.getBit(i++)
                val startId = bits.getInt(i, 16)
                if (type) {
                    val endId = bits.getInt(i + 16, 16)

                    // If the end is below the start, nothing is added.
                    for (id in startId..endId) {
                        vendorSet.add(id)
                    }

                    i += 16

                } else {
                    vendorSet.add(startId)
                }

                i += 16
            }
            return vendorSet
        }

        /**
         * Checks whether the first vendor id of a set differs from the given id.
         * @return Int 1 if the first vendor id (0 for an empty set) is not `firstVendorId`, 0 otherwise
         */
        fun compareFirstVendor(vendors: Set<Int>, firstVendorId: Int): Int = if ((vendors.firstOrNull() ?: 0) != firstVendorId) 1 else 0

        /**
         * Converts a set of vendor integer ids into a list of encodable [RangeEntry] objects.
         *
         * @return The list of encodable range objects.
         */
        fun toRanges(vendorIds: Set<Int>): List<RangeEntry> {
            // Sorting puts consecutive ids next to each other. Being a set, the input has no
            // duplicates.
            val sorted = vendorIds.sorted()
            val ranges = mutableListOf<RangeEntry>()

            if (sorted.isNotEmpty()) {

                var startIndex = 0

                for (i in 1 until sorted.size) {
                    // A gap closes the current run. A run of one id becomes a SingleIdEntry.
                    if (sorted[i - 1] + 1 != sorted[i]) {
                        ranges.add(if (sorted[startIndex] == sorted[i - 1]) SingleIdEntry(sorted[startIndex]) else IdRangeEntry(
                            sorted[startIndex],
                            sorted[i - 1]
                        ))
                        startIndex = i
                    }
                }

                // The last run is closed after the loop. For example, {1,2,3,7,9,10} becomes [1–3,
                // 7, 9–10].
                ranges.add(if (sorted[startIndex] == sorted[sorted.size - 1]) SingleIdEntry(sorted[startIndex]) else IdRangeEntry(sorted[startIndex], sorted[sorted.size - 1]))
            }
            return ranges
        }
    }
}
