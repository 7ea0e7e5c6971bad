/*
 * Packs bits most-significant-first into bytes and writes unsigned exponential-Golomb codes;
 * finished appends a 1 stop bit and zero-pads to a byte boundary before returning the bytes.
 */
package com.melvinor.watchpost.core

class BitWriter {
    private var current = 0
    private var filled = 0
    private val out = ByteArrayBuilder(64)
    fun bit(value: Int) {
        current = (current shl 1) or (value and 1)
        filled++
        if (filled == 8) { out.append(current.toByte()); current = 0; filled = 0 }
    }
    fun flag(value: Boolean) = bit(if (value) 1 else 0)
    fun ue(value: Int) {
        val coded = value + 1
        // Example: value 3 gives coded 4 and length 2, so it writes 00 then 100.
        val length = 31 - coded.countLeadingZeroBits()
        repeat(length) { bit(0) }
        for (index in length downTo 0) bit((coded shr index) and 1)
    }
    fun finished(): ByteArray {
        bit(1)
        while (filled != 0) bit(0)
        return out.toByteArray()
    }
}
