package com.melvinor.watchpost.core

import kotlin.math.abs

/** G.711 μ-law / A-law decode. The tables are computed at startup rather than written out. */
object G711 {
    val ulaw: ShortArray
    val alaw: ShortArray

    /** Codec id that Xiongmai devices report for A-law audio. */
    const val xiongmaiALawCodec = 14

    /** Sample rate of G.711 audio, in Hz. */
    const val sampleRate = 8000.0

    /** For each µ-law code, the A-law code whose decoded sample is nearest. */
    internal val ulawToALaw: ByteArray

    fun alawFromULaw(data: ByteArray): ByteArray = ByteArray(data.size) { ulawToALaw[u8(data, it)] }

    /** Decode one audio chunk (codec per [AudioPacket.codec]) to PCM samples. PCM16 packets
     *  are little-endian; everything else is one codec byte per sample. */
    fun samples(data: ByteArray, codec: AudioPacket.Codec): ShortArray =
        if (codec == AudioPacket.Codec.Pcm16) {
            // Takes the low byte first, so bytes 0x34, 0x12 give 0x1234. An odd trailing byte is
            // dropped.
            ShortArray(data.size / 2) { ((u8(data, it * 2) or (u8(data, it * 2 + 1) shl 8))).toShort() }
        } else {
            // Any codec other than Pcm16 or ALaw is decoded as µ-law.
            val table = if (codec == AudioPacket.Codec.ALaw) alaw else ulaw
            ShortArray(data.size) { table[u8(data, it)] }
        }

    init {
        val ulaw = ShortArray(256)
        for (byte in 0 until 256) {
            val c = byte.inv()
            // Mantissa times 8 plus bias 0x84, shifted by the exponent. For code 0xFF, t is 0x84,
            // so the sample is 0.
            val t = ((c and 0x0F shl 3) + 0x84) shl ((c and 0x70) shr 4)
            // The sign bit of the inverted code selects the sign; code 0x00 decodes to -32124.
            ulaw[byte] = (if (c and 0x80 != 0) 0x84 - t else t - 0x84).toShort()
        }
        this.ulaw = ulaw

        val alaw = ShortArray(256)
        for (byte in 0 until 256) {
            // A-law stores codes with their even bits inverted, so XOR with 0x55 restores them.
            val a = byte xor 0x55
            var i = (a and 0x0F) shl 4
            val seg = (a and 0x70) shr 4
            i = when (seg) {
                0 -> i + 8
                1 -> i + 0x108
                else -> (i + 0x108) shl (seg - 1)
            }
            // In A-law a set sign bit means a positive sample.
            alaw[byte] = (if (a and 0x80 != 0) i else -i).toShort()
        }
        this.alaw = alaw

        // Takes the nearest by absolute difference. On ties, the lowest A-law code wins.
        ulawToALaw = ByteArray(256) { u ->
            val target = ulaw[u]
            ((0 until 256).minByOrNull { abs(alaw[it] - target) } ?: 213).toByte()
        }
    }
}
