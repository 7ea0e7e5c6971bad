/*
 * Reads bits most-significant-first from a byte array and decodes unsigned and signed
 * exponential-Golomb values, optionally copying every consumed bit into an attached BitWriter so
 * the stream can be re-encoded while it is parsed.
 */
package com.melvinor.watchpost.core

class BitReader(private val data: ByteArray, var echo: BitWriter? = null) {
    private var position = 0
    fun bits(count: Int): Int {
        var out = 0
        repeat(count) {
            val byte = data.u8(position shr 3)
            val bit = (byte shr (7 - (position and 7))) and 1
            echo?.bit(bit)
            out = (out shl 1) or bit
            position++
        }
        return out
    }
    fun flag(): Boolean = bits(1) == 1
    fun skip(count: Int) {
        if (echo == null) { position += count; return }
        repeat(count) { bits(1) }
    }
    fun ue(): Int {
        var zeros = 0
        while (bits(1) == 0) { zeros++; if (zeros > 31) throw IndexOutOfBoundsException() }
        // Example: bits 00111 count two zeros, then read 11, giving (1 shl 2) - 1 + 3 = 6.
        return (1 shl zeros) - 1 + bits(zeros)
    }
    fun se(): Int {
        val value = ue()
        return if (value and 1 == 1) (value + 1) / 2 else -(value / 2)
    }
}
