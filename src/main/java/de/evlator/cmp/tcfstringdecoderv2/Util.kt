package de.evlator.cmp.tcfstringdecoderv2

import android.util.Base64

/**
 * Bit string helpers of the TCF v2 decoder. A segment of a consent string is web-safe Base64
 * without padding; it is turned into a string of '0' and '1' that the readers below take apart.
 * Bits past the end of the string read as 0.
 */
internal object Util {

    /**
     * @return the bits of the Base64url segment, most significant bit of each byte first; empty
     * when the segment cannot be decoded.
     */
    fun binaryConsentFrom(segment: String): String {
        val padded = segment.trim().let { it + "=".repeat((4 - it.length % 4) % 4) }
        val bytes = try {
            Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            return ""
        }
        val sb = StringBuilder(bytes.size * 8)
        for (b in bytes) {
            for (i in 7 downTo 0) sb.append(if ((b.toInt() shr i) and 1 == 1) '1' else '0')
        }
        return sb.toString()
    }

    /**
     * @return the unsigned number of the length bits from start, e.g. "000101" (0, 6) gives 5.
     */
    fun binaryToDecimalLength(bits: String, start: Int, length: Int): Int = binaryToLong(bits, start, length).toInt()

    fun binaryToLong(bits: String, start: Int, length: Int): Long {
        var result = 0L
        for (i in start until start + length) {
            result = (result shl 1) or (if (i < bits.length && bits[i] == '1') 1L else 0L)
        }
        return result
    }

    /**
     * @return the length bits from start as a '0'/'1' string (a bit field).
     */
    fun binaryToString(bits: String, start: Int, length: Int): String {
        val sb = StringBuilder(length)
        for (i in start until start + length) sb.append(if (i < bits.length && bits[i] == '1') '1' else '0')
        return sb.toString()
    }

    /**
     * @return the two letters coded in the length (12) bits from start, 6 bits each with 0 = 'A',
     * e.g. "DE".
     */
    fun binaryToLanguage(bits: String, start: Int, length: Int): String {
        val half = length / 2
        return charArrayOf(
            'A' + binaryToDecimalLength(bits, start, half),
            'A' + binaryToDecimalLength(bits, start + half, half)
        ).concatToString()
    }
}
