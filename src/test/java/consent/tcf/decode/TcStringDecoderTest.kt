/*
 * Builds version 2 TC core segments bit by bit and checks that TcStringDecoder reads every field
 * back, including vendor sections written as a bitfield or as ranges, and one publisher
 * restriction. Also checks the VendorIdCodec and BitFieldCodec helpers: range conversion, section
 * and restriction lengths, and the bitfield and restriction string forms.
 */
package consent.tcf.decode

import app.consent2.BitFieldCodec
import app.consent2.VendorIdCodec
import bitvector.BitSource
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TcStringDecoderTest {

    /** Writes a vendor section by hand: max id, encoding flag, then a bitfield or range entries. */
    private fun writeSection(bits: BitSource, start: Int, ids: Set<Int>, ranged: Boolean): Int {
        // An empty set gives max id 0, so a bitfield section then has no bits after the flag.
        val maxId = ids.maxOrNull() ?: 0
        bits.setInt(start, 16, maxId)
        var pos = start + 16
        if (ranged) bits.setBit(pos) else bits.clearBit(pos)
        pos++
        if (!ranged) {
            // Vendor id i maps to bit i of the field, so id 1 sits right after the encoding flag
            // and the field is maxId bits long.
            for (id in 1..maxId) if (id in ids) bits.setBit(pos + id - 1) else bits.clearBit(pos + id - 1)
            return pos + maxId
        }
        // The sorted ids are folded into first and last runs, and each id that directly follows
        // the last run extends it; for example, {5, 6, 7, 8, 100} gives 5 to 8 and 100 to 100.
        val runs = ids.sorted().fold(mutableListOf<IntArray>()) { acc, id ->
            if (acc.isNotEmpty() && acc.last()[1] + 1 == id) acc.last()[1] = id else acc.add(intArrayOf(id, id))
            acc
        }
        // The range form is a 12-bit entry count, then for each entry a 1-bit range flag, a 16-bit
        // start id and, for a real range, a 16-bit end id.
        bits.setInt(pos, 12, runs.size)
        pos += 12
        for ((first, last) in runs.map { it[0] to it[1] }) {
            if (first == last) bits.clearBit(pos) else bits.setBit(pos)
            bits.setInt(pos + 1, 16, first)
            pos += 17
            if (first != last) {
                bits.setInt(pos, 16, last)
                pos += 16
            }
        }
        return pos
    }

    /**
     * Timestamps are stored in tenths of a second, so these instants keep only hundreds of
     * milliseconds, which lets them come back exactly.
     */
    private val created = Instant.parse("2026-01-02T03:04:05.600Z")
    private val updated = Instant.parse("2026-02-03T04:05:06.700Z")

    private fun buildString(consents: Set<Int>, consentsRanged: Boolean, interests: Set<Int>, interestsRanged: Boolean): String {
        val bits = BitSource()
        // Core fields at their offsets: a 6-bit version, two 36-bit timestamps, the CMP id and
        // version, the consent screen, the language letters as 0 to 25, the vendor list and policy
        // versions, and then the flag at bit 138.
        bits.setInt(0, 6, 2)
        bits.setLong(6, 36, created.toEpochMilli() / 100)
        bits.setLong(42, 36, updated.toEpochMilli() / 100)
        bits.setInt(78, 12, 300)
        bits.setInt(90, 12, 7)
        bits.setInt(102, 6, 1)
        // 'E' - 'A' is 4 and 'N' - 'A' is 13, which the decoder reads back as en.
        bits.setInt(108, 6, 'E' - 'A'); bits.setInt(114, 6, 'N' - 'A')
        bits.setInt(120, 12, 150)
        bits.setInt(132, 6, 4)
        bits.setBit(138)
        // Field numbers count from 1: special features start at 140, purpose consents at 152 and
        // purpose legitimate interests at 176, so bit 177 is purpose 2.
        bits.setBit(140); bits.setBit(141)            // special features 1, 2
        bits.setBit(152); bits.setBit(154)            // purpose consents 1, 3
        bits.setBit(177)                              // purpose LI 2
        bits.setBit(200)                              // purpose one treatment
        bits.setInt(201, 6, 'D' - 'A'); bits.setInt(207, 6, 'E' - 'A')
        // The consent section begins right after the publisher country code, and the interest
        // section begins where the consent section ends.
        var pos = writeSection(bits, 213, consents, consentsRanged)
        pos = writeSection(bits, pos, interests, interestsRanged)
        // After the restriction count, each restriction has a 6-bit purpose, a 2-bit type and a
        // 12-bit range count, followed by entries in the same flag, start and end form.
        bits.setInt(pos, 12, 1)                       // one restriction: purpose 2, type 1, vendors 3-4
        bits.setInt(pos + 12, 6, 2)
        bits.setInt(pos + 18, 2, 1)
        bits.setInt(pos + 20, 12, 1)
        bits.setBit(pos + 32)
        bits.setInt(pos + 33, 16, 3)
        bits.setInt(pos + 49, 16, 4)
        return bits.toBase64Url()
    }

    private fun decode(tc: String) = TcStringDecoder(BitSource.fromBase64Url(tc))

    @Test
    fun decodesACoreSegmentBuiltBitByBit() {
        val decoder = decode(buildString(setOf(2, 10), false, setOf(5, 6, 7, 8, 100), true))
        assertEquals(setOf(1, 3), decoder.purposesConsents)
        assertEquals(setOf(2), decoder.purposesLegitimateInterests)
        assertEquals(setOf(1, 2), decoder.specialFeatureOptIns)
        assertEquals(setOf(2, 10), decoder.vendorConsents)
        assertEquals(setOf(5, 6, 7, 8, 100), decoder.vendorLegitimateInterests)
        assertEquals(setOf(PublisherRestrictionEntry(2, 1, setOf(3, 4))), decoder.publisherRestrictions)
        assertEquals(created, decoder.created)
        assertEquals(updated, decoder.updated)
        assertEquals(300, decoder.cmpId)
        assertEquals(7, decoder.cmpVersion)
        assertEquals(1, decoder.consentScreen)
        assertEquals("en", decoder.consentLanguage)
        assertEquals(150, decoder.vendorListVersion)
        assertEquals(4, decoder.policyVersion)
        assertTrue(decoder.isServiceSpecific)
        assertFalse(decoder.isEnableAdvertiserConsentMode)
        assertTrue(decoder.isPurposeOneTreated)
        assertEquals("DE", decoder.publisherCountryCode)
    }

    @Test
    fun decodesRangeEncodedConsentsAndBitfieldInterests() {
        val decoder = decode(buildString(setOf(1, 2, 3, 200, 300), true, setOf(4, 9), false))
        assertTrue(decoder.isVendorConsentRangeEncoded)
        assertFalse(decoder.isLegitimateInterestRangeEncoded)
        assertEquals(setOf(1, 2, 3, 200, 300), decoder.vendorConsents)
        assertEquals(setOf(4, 9), decoder.vendorLegitimateInterests)
        assertEquals(setOf(PublisherRestrictionEntry(2, 1, setOf(3, 4))), decoder.publisherRestrictions)
    }

    @Test
    fun vendorIdsSurviveRangeEncoding() {
        val ids = setOf(1, 2, 3, 7, 9, 10, 500)
        val ranges = VendorIdCodec.toRanges(ids)
        // {1, 2, 3}, {7}, {9, 10} and {500} give four ranges.
        assertEquals(4, ranges.size)
        val bits = BitSource()
        val end = BitFieldCodec.writeRanges(bits, 5, ranges)
        // After the 12-bit count, a range of two ids costs 1 + 16 + 16 = 33 bits and a single id
        // costs 1 + 16 = 17, so the end is 5 + 12 + 33 + 17 + 33 + 17 = 117.
        assertEquals(5 + 12 + 33 + 17 + 33 + 17, end)
        assertEquals(ids, VendorIdCodec.decodeVendors(5, BitSource.fromBase64Url(bits.toBase64Url())))
        assertEquals(emptySet<Int>(), VendorIdCodec.decodeVendors(0, BitSource(ByteArray(4))))
    }

    @Test
    fun sectionLengthIsTheShorterEncoding() {
        val wide = setOf(1, 2, 3, 4, 5, 6, 200)              // ranges: 12 + 33 + 17 = 62 < 200
        assertEquals(62, BitFieldCodec.computeVendorSectionBitLength(wide, VendorIdCodec.toRanges(wide)))
        val narrow = setOf(2, 5, 9)                          // bitfield: 9 < 12 + 3 * 17
        assertEquals(9, BitFieldCodec.computeVendorSectionBitLength(narrow, VendorIdCodec.toRanges(narrow)))
        // Each restriction costs 8 bits for purpose and type, plus a 12-bit range count and its
        // entries, after one 12-bit count for the whole list; null counts as an empty list.
        assertEquals(12 + (8 + 12 + 33) + (8 + 12 + 17),
            BitFieldCodec.computeRestrictionsBitLength(setOf(
                PublisherRestrictionEntry(1, 0, setOf(1, 2)), PublisherRestrictionEntry(2, 1, setOf(7)))))
        assertEquals(12, BitFieldCodec.computeRestrictionsBitLength(null))
    }

    @Test
    fun bitfieldAndRestrictionStrings() {
        val bits = BitSource()
        // writeBitField returns the position after the field: ids up to 4 written from position 3
        // end at 7, with the first and fourth bits set.
        assertEquals(3 + 4, BitFieldCodec.writeBitField(bits, 3, setOf(1, 4)))
        assertEquals("1001", (3 until 7).joinToString("") { if (bits.getBit(it)) "1" else "0" })
        assertEquals("0101", BitFieldCodec.toBitString(4, setOf(2, 4)))
        val first = BitFieldCodec.toRestrictionString(PublisherRestrictionEntry(1, 1, setOf(1, 3)))
        val second = BitFieldCodec.toRestrictionString(PublisherRestrictionEntry(2, 2, setOf(4)))
        // A restriction string puts the type digit at each restricted vendor's position and an
        // underscore elsewhere; merging fills the underscores of one string with the other's
        // digits, to the longer length.
        assertEquals("1_1", first)
        assertEquals("___2", second)
        assertEquals("1_12", BitFieldCodec.mergeRestrictionStrings(listOf(first, second)))
    }
}
