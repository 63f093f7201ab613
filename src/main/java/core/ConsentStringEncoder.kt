package core

import app.consent2.BitFieldCodec
import app.consent2.VendorIdCodec
import bitvector.BitSource
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import java.time.Instant
import vendorrange.VendorRange

/** The choices and CMP details that make up the core segment of a TC string. */
data class ConsentStringInput(
    val created: Instant,
    val updated: Instant,
    val cmpId: Int,
    val cmpVersion: Int,
    val consentScreen: Int,
    val consentLanguage: String,
    val vendorListVersion: Int,
    val policyVersion: Int,
    val isServiceSpecific: Boolean,
    val useNonStandardTexts: Boolean,
    val specialFeatureOptIns: Set<Int>,
    val purposesConsents: Set<Int>,
    val purposesLITransparency: Set<Int>,
    val purposeOneTreatment: Boolean,
    val publisherCC: String,
    val vendorConsents: Set<Int>,
    val vendorLegitimateInterests: Set<Int>,
    val publisherRestrictions: Set<PublisherRestrictionEntry>,
)

/**
 * Builds the core segment of an IAB TCF v2 TC string (version 2), publisher restrictions included, as Base64url
 * without padding. Each vendor section is range-encoded when that is shorter than its bitfield.
 */
class ConsentStringEncoder {

    fun encode(input: ConsentStringInput): String {
        val consentRanges = VendorIdCodec.toRanges(input.vendorConsents)
        val interestRanges = VendorIdCodec.toRanges(input.vendorLegitimateInterests)
        val length = 213 + 17 + BitFieldCodec.computeVendorSectionBitLength(input.vendorConsents, consentRanges) +
            17 + BitFieldCodec.computeVendorSectionBitLength(input.vendorLegitimateInterests, interestRanges) +
            BitFieldCodec.computeRestrictionsBitLength(input.publisherRestrictions)
        val bits = BitSource(ByteArray((length + 7) / 8))

        bits.setInt(0, 6, VERSION)
        bits.setInstantFromEpoch(6, 36, input.created)
        bits.setInstantFromEpoch(42, 36, input.updated)
        bits.setInt(78, 12, input.cmpId)
        bits.setInt(90, 12, input.cmpVersion)
        bits.setInt(102, 6, input.consentScreen)
        bits.setSixBitString(108, 12, input.consentLanguage)
        bits.setInt(120, 12, input.vendorListVersion)
        bits.setInt(132, 6, input.policyVersion)
        if (input.isServiceSpecific) bits.setBit(138)
        if (input.useNonStandardTexts) bits.setBit(139)
        writeIds(bits, 140, 12, input.specialFeatureOptIns)
        writeIds(bits, 152, 24, input.purposesConsents)
        writeIds(bits, 176, 24, input.purposesLITransparency)
        if (input.purposeOneTreatment) bits.setBit(200)
        bits.setSixBitString(201, 12, input.publisherCC)

        var pos = writeVendors(bits, 213, input.vendorConsents, consentRanges)
        pos = writeVendors(bits, pos, input.vendorLegitimateInterests, interestRanges)

        bits.setInt(pos, 12, input.publisherRestrictions.size)
        pos += 12
        for (restriction in input.publisherRestrictions) {
            bits.setInt(pos, 6, restriction.purposeId)
            bits.setInt(pos + 6, 2, restriction.restrictionType)
            pos = BitFieldCodec.writeRanges(bits, pos + 8, VendorIdCodec.toRanges(restriction.vendors ?: emptySet()))
        }
        return bits.toBase64Url()
    }

    /** Ids 1..[count] as one bit each, id 1 first. */
    private fun writeIds(bits: BitSource, start: Int, count: Int, ids: Set<Int>) {
        for (id in ids) {
            if (id in 1..count) bits.setBit(start + id - 1)
        }
    }

    /**
     * The max vendor id, the encoding flag, then range entries when they take fewer bits than the bitfield (the
     * length computeVendorSectionBitLength gives, which is also how the decoder finds the section's end).
     */
    private fun writeVendors(bits: BitSource, start: Int, ids: Set<Int>, ranges: List<VendorRange>): Int {
        val maxId = ids.maxOrNull() ?: 0
        bits.setInt(start, 16, maxId)
        return if (BitFieldCodec.computeVendorSectionBitLength(ids, ranges) < maxId) {
            bits.setBit(start + 16)
            BitFieldCodec.writeRanges(bits, start + 17, ranges)
        } else {
            bits.clearBit(start + 16)
            BitFieldCodec.writeBitField(bits, start + 17, ids)
        }
    }

    private companion object {
        const val VERSION = 2
    }
}
