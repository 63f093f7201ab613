/*
 * Reads consent fields from the core bits of a TC string held in a BitSource. Fixed-offset fields
 * run through bit 229, and vendor consents begin at bit 230. Later sections have no stored
 * positions: each access derives them by chaining getters, from vendorConsentsEnd to the
 * legitimate interest header and flag and then to publisherRestrictionsStart. Reading
 * publisherRestrictions therefore decodes both vendor sections again first, because no property is
 * cached and every getter rereads bits.
 */
package consent.tcf.decode

import app.consent2.BitFieldCodec
import app.consent2.VendorIdCodec
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import java.time.Instant
import bitvector.BitSource

class TcStringDecoder(private val bits: BitSource) : ConsentStringFields {
    override val vendorConsents: Set<Int>
        get() {
            val start = 230
            // The flag at bit 229 picks the form. In bitfield form bit 230+i means vendor i+1, so
            // a max id of 3 with bits 1,0,1 gives {1,3}.
            return if (isVendorConsentRangeEncoded) {
                VendorIdCodec.decodeVendors(start, bits)
            } else {
                val consents = HashSet<Int>()
                for (i in 0 until vendorConsentsMaxId) {
                    if (bits.getBit(start + i)) {
                        consents.add(i + 1)
                    }
                }
                consents
            }
        }

    override val vendorLegitimateInterests: Set<Int>
        get() {
            val start = legitimateInterestsRangeStart
            // Uses the same layout as vendor consents, but starts one bit after the legitimate
            // interest flag and is bounded by its own 16-bit max id.
            if (isLegitimateInterestRangeEncoded) {
                return VendorIdCodec.decodeVendors(start, bits)
            } else {
                val legitimateInterests = HashSet<Int>()
                for (i in 0 until legitimateInterestsMaxId) {
                    if (bits.getBit(start + i)) {
                        legitimateInterests.add(i + 1)
                    }
                }
                return legitimateInterests
            }
        }

    override val purposesConsents: Set<Int>
        get() {
            val purposeConsents = HashSet<Int>()
            val maxPurposeItem = 24
            // Bits 152 to 175 map to purposes 1 to 24.
            for (i in 0 until maxPurposeItem) {
                val idx = 152 + i
                if (bits.getBit(idx)) {
                    purposeConsents.add(idx - 152 + 1)
                }
            }
            return purposeConsents
        }

    override val purposesLegitimateInterests: Set<Int>
        get() {
            val legitimateInterests = HashSet<Int>()
            val maxLegitmateInterest = 24
            // Bits 176 to 199 map to purposes 1 to 24.
            for (i in 0 until maxLegitmateInterest) {
                val idx = 176 + i
                if (bits.getBit(idx)) {
                    legitimateInterests.add(idx - 176 + 1)
                }
            }
            return legitimateInterests
        }

    override val specialFeatureOptIns: Set<Int>
        get() {
            val specialFeatureOptIns: MutableSet<Int> = HashSet<Int>()
            val maxSpecialFeatureOptIn = 12
            // Bits 140 to 151 map to special features 1 to 12.
            for (i in 0 until maxSpecialFeatureOptIn) {
                val idx = 140 + i
                if (bits.getBit(idx)) {
                    specialFeatureOptIns.add(idx - 140 + 1)
                }
            }
            return specialFeatureOptIns
        }

    override val publisherRestrictions: Set<PublisherRestrictionEntry>
        get() {
            val restrictions = HashSet<PublisherRestrictionEntry>()
            var position = publisherRestrictionsStart
            // Each restriction is a 6-bit purpose id, a 2-bit type and a 12-bit entry count. A
            // count of zero skips the loop and returns an empty set.
            val numRestrictions = bits.getInt(position, 12)
            position += 12
            for (i in 1..numRestrictions) {
                val purposeId = bits.getInt(position, 6)
                position += 6

                val restrictionType = bits.getInt(position, 2)
                position += 2

                val totalVendors = bits.getInt(position, 12)
                position += 12

                val appliedVendors = LinkedHashSet<Int>()

                for (id in 1..totalVendors) {
                    // Each entry is a flag bit and a 16-bit id, plus a 16-bit end id when the flag
                    // is set. Flag 1 with 5 and 7 adds 5, 6 and 7, while an end below the start
                    // adds nothing.
                    val isRangeEncoded = bits.getBit(position)
                    position += 1

                    val firstId = bits.getInt(position, 16)
                    position += 16

                    if (isRangeEncoded) {
                        var secondId = bits.getInt(position, 16)
                        position += 16

                        for (rangeId in firstId..secondId) {
                            appliedVendors.add(rangeId)
                        }

                    } else {
                        appliedVendors.add(firstId)
                    }
                }
                restrictions.add(PublisherRestrictionEntry(purposeId, restrictionType, appliedVendors))
            }
            return restrictions
        }

    override fun toByteArray(): ByteArray = bits.toByteArray()
    override val created: Instant get() = bits.getInstantFromEpoch(6, 36)
    override val updated: Instant get() = bits.getInstantFromEpoch(42, 36)
    val isVendorConsentRangeEncoded: Boolean get() = bits.getBit(229)
    override val cmpId: Int get() = bits.getInt(78, 12)
    override val cmpVersion: Int get() = bits.getInt(90, 12)
    override val consentScreen: Int get() = bits.getInt(102, 6)
    /**
     * Reads 12 bits from 108 as a six-bit string and lowercases it; the country code below is read
     * the same way from 201 and uppercased.
     */
    override val consentLanguage: String get() = bits.getSixBitString(108, 12).lowercase()
    override val vendorListVersion: Int get() = bits.getInt(120, 12)
    override val policyVersion: Int get() = bits.getInt(132, 6)
    override val isServiceSpecific: Boolean get() = bits.getBit(138)
    override val isEnableAdvertiserConsentMode: Boolean get() = bits.getBit(139)
    override val isPurposeOneTreated: Boolean get() = bits.getBit(200)
    override val publisherCountryCode: String get() = bits.getSixBitString(201, 12).uppercase()

    // Vendor consents start at bit 230; their length depends on the range-encoding flag.
    private val vendorConsentsEnd: Int
        get() = 230 + if (isVendorConsentRangeEncoded) {
            // In range form the section length is not read from the bits. It is computed by
            // decoding the vendors and passing them to computeVendorSectionBitLength.
            val vendors = vendorConsents
            BitFieldCodec.computeVendorSectionBitLength(vendors, VendorIdCodec.toRanges(vendors))
        } else {
            // In bitfield form the section holds one bit per vendor up to the max id.
            vendorConsentsMaxId
        }

    // Position of the legitimate interest range-encoding flag, after its 16-bit max vendor id.
    private val legitimateInterestsStart: Int get() = vendorConsentsEnd + 16

    private val legitimateInterestsRangeStart: Int get() = legitimateInterestsStart + 1

    /**
     * Restrictions follow the legitimate interest section, whose length is found the same way as
     * for vendor consents.
     */
    private val publisherRestrictionsStart: Int
        get() = legitimateInterestsRangeStart + if (isLegitimateInterestRangeEncoded) {
            val interests = vendorLegitimateInterests
            BitFieldCodec.computeVendorSectionBitLength(interests, VendorIdCodec.toRanges(interests))
        } else {
            legitimateInterestsMaxId
        }

    val isLegitimateInterestRangeEncoded: Boolean get() = bits.getBit(legitimateInterestsStart)
    val vendorConsentsMaxId: Int get() = bits.getInt(213, 16)
    /**
     * The 16-bit max id sits exactly where vendor consents end, just ahead of the flag at
     * legitimateInterestsStart.
     */
    val legitimateInterestsMaxId: Int get() = bits.getInt(vendorConsentsEnd, 16)
}
