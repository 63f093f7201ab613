/*
 * Checks that ConsentStringEncoder's output decodes to the same choices through two readers.
 * TcStringDecoder also shows which vendor section encoding was chosen, and ConsentStringDecoder
 * reads the whole string with a second segment appended. Three inputs cover range consents with
 * bitfield interests, the reverse, and both sets empty.
 */
package core

import bitvector.BitSource
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import consent.tcf.decode.TcStringDecoder
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsentStringEncoderTest {

    /**
     * Consents 1 to 200 plus 755 favour ranges at 12 + 33 + 17 = 62 bits against a 755-bit field,
     * while interests {2, 5, 9} favour a 9-bit bitfield.
     */
    private val input = ConsentStringInput(
        created = Instant.parse("2026-01-02T03:04:05.600Z"),
        updated = Instant.parse("2026-02-03T04:05:06.700Z"),
        cmpId = 300, cmpVersion = 7, consentScreen = 1, consentLanguage = "en", vendorListVersion = 150,
        policyVersion = 4, isServiceSpecific = true, useNonStandardTexts = false,
        specialFeatureOptIns = setOf(2), purposesConsents = setOf(1, 3, 24), purposesLITransparency = setOf(2, 7),
        purposeOneTreatment = true, publisherCC = "DE",
        vendorConsents = (1..200).toSet() + 755, vendorLegitimateInterests = setOf(2, 5, 9),
        publisherRestrictions = setOf(
            PublisherRestrictionEntry(2, 1, setOf(3, 4, 9)),
            PublisherRestrictionEntry(7, 0, setOf(12)),
        ),
    )

    private fun assertRoundTrip(input: ConsentStringInput, consentsRanged: Boolean, interestsRanged: Boolean) {
        val tc = ConsentStringEncoder().encode(input)
        // The output must be unpadded base64url, so neither the padding character nor plus or
        // slash may appear.
        assertFalse(tc.contains('=') || tc.contains('+') || tc.contains('/'))
        val bits = TcStringDecoder(BitSource.fromBase64Url(tc))
        assertEquals(consentsRanged, bits.isVendorConsentRangeEncoded)
        assertEquals(interestsRanged, bits.isLegitimateInterestRangeEncoded)

        // A dot-separated second segment is appended before decoding; decode gives null when it
        // fails, and the !! turns that into an exception.
        val decoded = ConsentStringDecoder().decode("$tc.YAAAAAAAAAA")!!
        val fields = decoded.fields
        assertEquals(input.created, fields.created)
        // The updated time comes back as epoch milliseconds in dates.timestamp, not as an Instant.
        assertEquals(input.updated.toEpochMilli(), fields.dates.timestamp)
        assertEquals(listOf(300, 7, 1, 150, 4), listOf(fields.cmpId, fields.cmpVersion, fields.consentScreen, fields.vendorListVersion, fields.policyVersion))
        assertEquals("en" to "DE", fields.consentLanguage to fields.publisherCountryCode)
        assertTrue(fields.isServiceSpecific && fields.isPurposeOneTreated && !fields.isEnableAdvertiserConsentMode)
        assertEquals(input.specialFeatureOptIns, fields.specialFeatureOptIns)
        assertEquals(input.purposesConsents, decoded.purposes.ids)
        assertEquals(input.purposesLITransparency, fields.purposesLegitimateInterests)
        assertEquals(input.vendorConsents, decoded.vendors.ids)
        assertEquals(input.vendorLegitimateInterests, fields.vendorLegitimateInterests)
        assertEquals(input.publisherRestrictions, decoded.publisherRestrictions.getPublisherRestrictionEntries().toSet())
    }

    @Test
    fun encodedStringDecodesToTheSameChoices() {
        assertRoundTrip(input, consentsRanged = true, interestsRanged = false)
        assertRoundTrip(
            input.copy(vendorConsents = setOf(1, 4, 6), vendorLegitimateInterests = (10..90).toSet() + 600, publisherRestrictions = emptySet()),
            consentsRanged = false, interestsRanged = true,
        )
        // With empty sets, both sections are written as bitfields.
        assertRoundTrip(input.copy(vendorConsents = emptySet(), vendorLegitimateInterests = emptySet()), consentsRanged = false, interestsRanged = false)
    }

    @Test
    fun decodeGivesNullForWhatIsNoVersionTwoTcString() {
        assertNull(ConsentStringDecoder().decode("not base64!"))
        // Per the test name, this string is valid base64 but not a version 2 TC string, so decode
        // returns null.
        assertNull(ConsentStringDecoder().decode("BAAAAAAAAAAA"))
    }
}
