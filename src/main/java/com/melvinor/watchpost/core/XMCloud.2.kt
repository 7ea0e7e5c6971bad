package com.melvinor.watchpost.core

/**
 * Reads two bytes low byte first; the result is in 0..65535.
 */
fun ByteArray.u16le(at: Int): Int = u8(at) or (u8(at + 1) shl 8)

fun ByteArray.u32le(at: Int): UInt =
    u8(at).toUInt() or (u8(at + 1).toUInt() shl 8) or (u8(at + 2).toUInt() shl 16) or (u8(at + 3).toUInt() shl 24)

fun ByteArray.cString(at: Int, size: Int): String? {
    if (at < 0 || size <= 0 || at + size > this.size) return null
    var i = at
    // Stops at the first zero byte. If there is none, all size bytes are decoded.
    while (i < at + size && this[i] != 0.toByte()) i++
    return decodeToString(at, i)
}

fun ByteArray.put(v: Int, at: Int) {
    // Only the low 16 bits are written, low byte first: 0x1234 gives 0x34, 0x12.
    this[at] = (v and 0xFF).toByte()
    this[at + 1] = ((v shr 8) and 0xFF).toByte()
}

fun ByteArray.put(v: UInt, at: Int) {
    for (i in 0 until 4) this[at + i] = ((v shr (8 * i)) and 0xFFu).toByte()
}

fun ByteArray.put(s: String, at: Int) {
    s.encodeToByteArray().copyInto(this, at)
}
