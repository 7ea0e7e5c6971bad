/*
 * Buffers incoming bytes until the header parses, then turns each push's whole 16-bit samples into
 * one packet, stamped with the stream's rate and the running sample count at its start.
 */
package com.melvinor.watchpost.core

/** Splits a WAVE byte stream into 16-bit PCM packets, carrying odd bytes over to the next push. */
class WAVStreamSplitter {
    private var header: WAVStreamHeader? = null
    private var samples = 0u
    private var head = byteArrayOf()
    private var carry = byteArrayOf()

    val sampleRate: Int?
        get() = header?.sampleRate

    fun push(data: ByteArray): List<AudioPacket> {
        var body = data
        if (header == null) {
            head += body
            header = WAVStreamHeader.parse(head)
            if (header == null) return emptyList()
            body = head.copyOfRange(header!!.length, head.size)
            head = byteArrayOf()
        }
        carry += body
        // An odd trailing byte stays in carry: 45 bytes yield a 44-byte packet of 22 samples.
        val usable = carry.size - carry.size % 2
        if (usable == 0) return emptyList()
        val packet = AudioPacket(AudioPacket.Codec.Pcm16, carry.copyOfRange(0, usable), samples, header!!.sampleRate)
        carry = carry.copyOfRange(usable, carry.size)
        samples += (usable / 2).toUInt()
        return listOf(packet)
    }
}
