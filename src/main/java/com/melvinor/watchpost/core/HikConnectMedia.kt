/*
 * Sorts incoming packets three ways: once a recording header has been seen, packets starting with
 * 0x80 lose a 12-byte prefix and go to a program-stream demuxer; otherwise packets holding an RTP
 * packet at offset 13 are split into video and audio; anything else is scanned for an IMKH header
 * that sets the codec and picks recording or RTP handling. Until a header arrives, media packets
 * yield nothing. One cipher, built from the optional verification code, is shared by all three
 * paths.
 */
package com.melvinor.watchpost.core

/** Demuxes Hik-Connect media packets into video and audio. */
class HikConnectMedia(verificationCode: String? = null) {
    /** Stream codec, known once the IMKH header appears. */
    var codec: VideoCodec? = null
        private set

    private var video: RTPDepacketizer? = null
    /**
     * Null without a verification code, so encrypted audio is dropped.
     */
    private val cipher = verificationCode?.let { HikvisionStreamCipher.of(it) }

    fun push(b: ByteArray): List<RTSPMedia> = when {
        // This branch takes precedence over the RTP check; the codec keeps its old value if the
        // demuxer reports none.
        recording != null && b.size > 12 && b[0] == 0x80.toByte() ->
            recording!!.push(b.copyOfRange(12, b.size)).also { codec = recording!!.codec ?: codec }
        // Byte 12 must be 0x0D and byte 13 must have top bits 10 (RTP version 2).
        b.size > 25 && b[0] == 0x80.toByte() && b[12] == 0x0D.toByte()
            && u8(b, 13) shr 6 == 2 -> handleRtp(b.copyOfRange(13, b.size))
        else -> {
            // A recording header with an unknown codec still creates the demuxer; a non-recording
            // one creates no depacketizer.
            format(b)?.let {
                codec = it.second
                if (it.first) recording = HikvisionProgramStream(it.second, cipher)
                else it.second?.let { c -> video = RTPDepacketizer(c, emptyList(), cipher) }
            }
            emptyList()
        }
    }

    /** Drains frames a recording still holds. */
    fun flush(): List<RTSPMedia> = recording?.flush() ?: emptyList()

    /** True when the stream is encrypted and can't be decrypted. */
    val encryptedWithoutKey: Boolean
        get() = recording?.encryptedWithoutKey ?: video?.encryptedWithoutKey ?: false

    /** Timeline anchor of a recording; null while no recording stream reports one. */
    val recordingAnchor: HikvisionRecordingAnchor?
        get() = recording?.anchor

    private var recording: HikvisionProgramStream? = null

    private fun handleRtp(bs: ByteArray): List<RTSPMedia> {
        // Drops the marker bit.
        val loadType = u8(bs, 1) and 0x7F
        // Payload type 96 carries video; 0 and 8 carry µ-law and A-law audio.
        if (loadType != 0 && loadType != 8) {
            if (loadType != 96) return emptyList()
            return video?.push(bs)?.map { RTSPMedia.Video(it) } ?: emptyList()
        }
        val timestamp = (u8(bs, 4).toUInt() shl 24) or (u8(bs, 5).toUInt() shl 16) or
            (u8(bs, 6).toUInt() shl 8) or u8(bs, 7).toUInt()
        // Skips 12 bytes plus 4 per CSRC entry; e.g. byte 0 of 0x82 gives 12 + 2*4 = 20.
        var pos = 12 + (bs[0].toInt() and 0x0F) * 4
        var encrypted = false
        // Profile bytes 0x40 0x00 mark encryption; the extension is skipped as 4 bytes plus 4 per
        // length word, e.g. length 1 moves pos from 12 to 20.
        if (bs[0].toInt() and 0x10 != 0 && bs.size >= pos + 4) {
            if (bs[pos].toInt() == 0x40 && bs[pos + 1].toInt() == 0) encrypted = true
            pos += 4 + ((u8(bs, pos + 2) shl 8) or u8(bs, pos + 3)) * 4
        }
        // Headers may run past the packet end.
        if (pos >= bs.size) return emptyList()
        var payload = bs.copyOfRange(pos, bs.size)
        if (encrypted) payload = (cipher ?: return emptyList()).open(payload)
        val audio = AudioPacket(
            if (loadType == 8) AudioPacket.Codec.ALaw else AudioPacket.Codec.ULaw,
            payload,
            timestamp,
        )
        return listOf(RTSPMedia.Audio(audio))
    }

    companion object {
        internal fun format(b: ByteArray): Pair<Boolean, VideoCodec?>? {
            // "IMKH" header
            val at = (0 until maxOf(0, b.size - 12)).firstOrNull {
                b[it] == 0x49.toByte() && b[it + 1] == 0x4D.toByte()
                    && b[it + 2] == 0x4B.toByte() && b[it + 3] == 0x48.toByte()
            } ?: return null
            // Little-endian codec id at offsets 10-11; other ids give null.
            val codec = when (u8(b, at + 10) or (u8(b, at + 11) shl 8)) {
                5 -> VideoCodec.H265
                256 -> VideoCodec.H264
                else -> null
            }
            // A little-endian 2 at offsets 8-9 marks a recording.
            val recording = ((u8(b, at + 8) or (u8(b, at + 9) shl 8)) == 2)
            return recording to codec
        }

        internal fun codec(header: ByteArray): VideoCodec? = format(header)?.second
    }
}
