package bitvector

import java.time.Instant
import java.util.Base64

/**
 * The bits of one TC string segment, most significant bit of each byte first. Made from the
 * segment's Base64url text (or empty, to be written) and turned back into it.
 */
class BitSource(bytes: ByteArray = ByteArray(0)) {
    private var data = bytes.copyOf()

    fun getBit(index: Int): Boolean {
        val byte = index / 8
        return byte < data.size && (data[byte].toInt() shr (7 - index % 8)) and 1 == 1
    }

    fun getInt(from: Int, length: Int): Int = getLong(from, length).toInt()

    fun getLong(from: Int, length: Int): Long {
        var value = 0L
        for (i in from until from + length) {
            value = (value shl 1) or (if (getBit(i)) 1L else 0L)
        }
        return value
    }

    /** Letters stored as 6-bit numbers, 0 being 'A' (two letters in 12 bits). */
    fun getSixBitString(from: Int, length: Int): String =
        (from until from + length step 6).map { 'A' + getInt(it, 6) }.joinToString("")

    /** TC string dates are deciseconds since the epoch. */
    fun getInstantFromEpoch(from: Int, length: Int): Instant =
        Instant.ofEpochMilli(getLong(from, length) * 100)

    fun setBit(index: Int) = write(index, true)

    fun clearBit(index: Int) = write(index, false)

    fun setInt(from: Int, length: Int, value: Int) = setLong(from, length, value.toLong())

    fun setLong(from: Int, length: Int, value: Long) {
        for (i in 0 until length) {
            write(from + i, (value shr (length - 1 - i)) and 1L == 1L)
        }
    }

    fun setSixBitString(from: Int, length: Int, text: String) {
        for (i in 0 until length / 6) {
            setInt(from + i * 6, 6, text.uppercase()[i] - 'A')
        }
    }

    fun setInstantFromEpoch(from: Int, length: Int, instant: Instant) =
        setLong(from, length, instant.toEpochMilli() / 100)

    fun toByteArray(): ByteArray = data.copyOf()

    fun toBase64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    private fun write(index: Int, on: Boolean) {
        val byte = index / 8
        if (byte >= data.size) {
            data = data.copyOf(byte + 1)
        }
        val mask = 1 shl (7 - index % 8)
        data[byte] = (if (on) data[byte].toInt() or mask else data[byte].toInt() and mask.inv()).toByte()
    }

    companion object {
        fun fromBase64Url(segment: String): BitSource = BitSource(Base64.getUrlDecoder().decode(segment.trimEnd('=')))
    }
}
