package com.melvinor.watchpost.core

import kotlin.math.min

/**
 * Annex B byte streams: NAL units separated by start codes.
 *
 * Both forms `00 00 01` and `00 00 00 01` are recognised when splitting.
 */
object AnnexB {

    private const val ZERO: Byte = 0
    private const val ONE: Byte = 1

    /**
     * Every NAL unit in the first [limit] bytes of [b], start codes stripped. Empty units are dropped.
     */
    fun split(b: ByteArray, limit: Int = b.size): List<ByteArray> {
        val end = min(limit, b.size)
        val starts = ArrayList<Pair<Int, Int>>() // start-code position, start-code length
        var i = 0
        // Stops while at least three bytes remain, since the shortest start code is three bytes.
        while (i + 2 < end) {
            if (b[i] == ZERO && b[i + 1] == ZERO) {
                if (b[i + 2] == ONE) {
                    starts += i to 3
                    i += 3
                    continue
                }
                // Tried only after the three-byte form fails, so `00 00 00 01` is matched at its
                // first zero and not one byte later.
                if (i + 3 < end && b[i + 2] == ZERO && b[i + 3] == ONE) {
                    starts += i to 4
                    i += 4
                    continue
                }
            }
            i++
        }
        val out = ArrayList<ByteArray>()
        for ((n, s) in starts.withIndex()) {
            val from = s.first + s.second
            // The last unit runs to [end], not to the end of the array.
            val to = if (n + 1 < starts.size) starts[n + 1].first else end
            // Adjacent start codes give a zero-length unit, which is dropped here.
            if (to > from) out += b.copyOfRange(from, to)
        }
        return out
    }

    /** The units of [nalus}, each behind a `00 00 00 01` start code. */
    fun join(nalus: List<ByteArray>): ByteArray {
        // Each unit gets four extra bytes. Units of 5 and 2 bytes need 15 bytes in total.
        val out = ByteArray(nalus.sumOf { it.size + 4 })
        var o = 0
        for (n in nalus) {
            // The three leading zeros come from the array's zero fill.
            out[o + 3] = 1
            n.copyInto(out, o + 4)
            o += 4 + n.size
        }
        return out
    }
}
