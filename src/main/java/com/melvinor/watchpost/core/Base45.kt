/*
 * Converts bytes to Base45 text and back: each byte pair becomes a 16-bit number written as three
 * base-45 digits, least significant first, and a final odd byte becomes two digits.
 */
package com.melvinor.watchpost.core

object Base45 {
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:"
    private val values = ALPHABET.withIndex().associate { (i, c) -> c to i }

    /** Base45 length for data of [ofBytes] bytes. */
    fun length(ofBytes: Int): Int = (ofBytes / 2) * 3 + (ofBytes % 2) * 2

    fun encode(data: ByteArray): String {
        val sb = StringBuilder(length(data.size))
        var i = 0
        while (i < data.size) {
            if (data.size - i >= 2) {
                val n = (data[i].toInt() and 0xFF) * 256 + (data[i + 1].toInt() and 0xFF)
                // Example: bytes 0x01 0x02 give n = 258 = 33 + 5*45, written X, 5, 0.
                sb.append(ALPHABET[n % 45]).append(ALPHABET[(n / 45) % 45]).append(ALPHABET[n / (45 * 45)])
                i += 2
            } else {
                val n = data[i].toInt() and 0xFF
                sb.append(ALPHABET[n % 45]).append(ALPHABET[n / 45])
                i += 1
            }
        }
        return sb.toString()
    }

    /** Returns null on invalid input instead of crashing. */
    fun decode(text: String): ByteArray? {
        // Encode never emits a lone final digit, and rejecting that length keeps text[i + 1] in
        // range.
        if (text.length % 3 == 1) return null
        val out = ArrayList<Byte>(text.length * 2 / 3)
        var i = 0
        while (i < text.length) {
            val a = values[text[i]] ?: return null
            val b = values[text[i + 1]] ?: return null
            if (i + 2 < text.length) {
                val c = values[text[i + 2]] ?: return null
                val n = a + b * 45 + c * (45 * 45)
                // Three digits can reach 91124, which is more than two bytes can hold, so such
                // groups are invalid.
                if (n > 0xFFFF) return null
                out.add((n shr 8).toByte())
                out.add((n and 0xFF).toByte())
                i += 3
            } else {
                val n = a + b * 45
                // Two digits can reach 2024, more than one byte can hold.
                if (n > 0xFF) return null
                out.add(n.toByte())
                i += 2
            }
        }
        return out.toByteArray()
    }
}
