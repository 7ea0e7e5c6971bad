package com.melvinor.watchpost.core

import kotlin.math.floor

/** The value as an Int when it is a whole number below 2e9 in magnitude; null otherwise. */
val JSONValue?.wholeNumber: Int?
    get() {
        val d = (this as? JSONValue.Number)?.value ?: return null
        // Rejects fractions and magnitudes at or beyond 2e9, so toInt never clamps; NaN and
        // infinity also give null.
        if (d != floor(d) || kotlin.math.abs(d) >= 2e9) return null
        return d.toInt()
    }
/**
 * Reads two bytes big-endian: 0x12, 0x34 gives 0x1234.
 */
fun ByteArray.be16(at: Int): Int = (u8(this, at) shl 8) or u8(this, at + 1)
fun ByteArray.be32(at: Int): UInt = (be16(at).toUInt() shl 16) or be16(at + 2).toUInt()
fun ByteArray.putBE16(v: Int, at: Int) {
    // Only the low 16 bits of v are written.
    this[at] = ((v shr 8) and 0xFF).toByte(); this[at + 1] = (v and 0xFF).toByte()
}

fun ByteArray.putBE32(v: UInt, at: Int) {
    putBE16((v shr 16).toInt(), at); putBE16((v and 0xFFFFu).toInt(), at + 2)
}

fun UInt.bigEndianBytes(): ByteArray = ByteArray(4).also { it.putBE32(this, 0) }
fun Int.bigEndianBytes16(): ByteArray = ByteArray(2).also { it.putBE16(this, 0) }
