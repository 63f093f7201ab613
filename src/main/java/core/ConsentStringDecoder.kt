package core

import bitvector.BitSource
import com.selmemex.mobilesdk.tcstring.core.PublisherRestrictionEntry
import consent.tcf.decode.ConsentStringFields
import consent.tcf.decode.TcStringDecoder

/**
 * Reads the core segment of a TC string (the part before the first '.') with [TcStringDecoder]. The SDK also knows
 * it as decoder.ConsentStringDecoder and parser.ConsentStringParser.
 */
class ConsentStringDecoder {

    /** Null when the core segment is not Base64url or not of TC string version 2. */
    fun decode(tcString: String): DecodedConsentString? {
        val bits = try {
            BitSource.fromBase64Url(tcString.substringBefore('.'))
        } catch (e: IllegalArgumentException) {
            return null
        }
        return if (bits.getInt(0, 6) == 2) DecodedConsentString(DecodedFields(TcStringDecoder(bits))) else null
    }

    fun parse(tcString: String): DecodedConsentString? = decode(tcString)
}

/** A decoded TC string: its [fields], and the consented purposes and vendors and the restrictions as its readers take them. */
class DecodedConsentString(val fields: DecodedFields) {
    val purposes: IdSet get() = IdSet(fields.purposesConsents)
    val vendors: IdSet get() = IdSet(fields.vendorConsents)
    val publisherRestrictions: PublisherRestrictions get() = PublisherRestrictions(fields.publisherRestrictions)
}

class DecodedFields(fields: ConsentStringFields) : ConsentStringFields by fields {
    /** `timestamp` is the last update, in milliseconds since the epoch. */
    val dates: ConsentDates get() = ConsentDates(updated.toEpochMilli())
}

class ConsentDates(val timestamp: Long)

class IdSet(val ids: Set<Int>)

class PublisherRestrictions(private val entries: Set<PublisherRestrictionEntry>) {
    fun getPublisherRestrictionEntries(): List<PublisherRestrictionEntry> = entries.toList()
}
