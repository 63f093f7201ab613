package vendorrange

import bitvector.BitSource

/** One entry of a range-encoded vendor section: a type bit, then one id or a start and an end id. */
sealed class VendorRange {
    abstract fun bitLength(): Int

    /** Writes the entry at [start] and returns the position after it. */
    abstract fun writeTo(bits: BitSource, start: Int): Int
}

class SingleIdEntry(val id: Int) : VendorRange() {
    override fun bitLength() = 17

    override fun writeTo(bits: BitSource, start: Int): Int {
        bits.clearBit(start)
        bits.setInt(start + 1, 16, id)
        return start + 17
    }
}

class IdRangeEntry(val startId: Int, val endId: Int) : VendorRange() {
    override fun bitLength() = 33

    override fun writeTo(bits: BitSource, start: Int): Int {
        bits.setBit(start)
        bits.setInt(start + 1, 16, startId)
        bits.setInt(start + 17, 16, endId)
        return start + 33
    }
}
