/*
 * Splits an MPEG Program Stream into packs and packets, carrying any incomplete tail over to the
 * next push. It reads the stream map to learn the video codec, the audio law and a recording
 * anchor time. Video payloads are gathered as units and emitted as one access unit whenever a pack
 * header, a new PTS, an audio packet or another stream id closes them. Audio packets are emitted
 * at once. Scrambled payloads go through the cipher, and without one video output stops for good.
 */
package com.melvinor.watchpost.core

/** Program Stream demultiplexer for Hikvision RTSP payloads. */
class HikvisionProgramStream(codec: VideoCodec? = null, private val cipher: HikvisionStreamCipher? = null) {
    var codec: VideoCodec? = codec
        private set
    private var buffer = ByteArray(0)
    private var units = mutableListOf<Unit>()
    private var stamp = 0L
    private var time: ByteArray? = null
    private var sound = AudioPacket.Codec.ALaw
    var anchor: HikvisionRecordingAnchor? = null
        private set
    /**
     * Once set, every later close discards its pending units instead of emitting them.
     */
    var encryptedWithoutKey = false
        private set

    fun push(fragment: ByteArray): List<RTSPMedia> {
        var bytes = buffer + fragment
        var offset = 0
        val media = mutableListOf<RTSPMedia>()
        // Scans byte by byte for a 00 00 01 start code, and the fourth byte gives the stream id.
        while (offset + 4 <= bytes.size) {
            if (bytes[offset].toInt() != 0 || bytes[offset + 1].toInt() != 0 || bytes[offset + 2].toInt() != 1) {
                offset += 1
                continue
            }
            val kind = bytes.u8(offset + 3)
            val size = when {
                kind == 0xba -> {
                    if (offset + 14 > bytes.size) break
                    // A pack header is 14 bytes plus the stuffing length in the low 3 bits of byte
                    // 13.
                    14 + (bytes.u8(offset + 13) and 7)
                }
                kind == 0xb9 -> 4
                kind >= 0xbb -> {
                    if (offset + 6 > bytes.size) break
                    // Packets carry a 16-bit length after the six header bytes, so a length of
                    // 0x0010 gives a size of 22.
                    6 + ((bytes.u8(offset + 4) shl 8) or bytes.u8(offset + 5))
                }
                else -> {
                    offset += 3
                    continue
                }
            }
            // An incomplete unit stops the scan and is kept in buffer, from offset, for the next
            // push.
            if (offset + size > bytes.size) break
            val payload = bytes.copyOfRange(offset + (if (kind >= 0xbb) 6 else size), offset + size)
            if (kind == 0xba) close(media)
            else when {
                kind == 0xbc -> map(payload)
                kind in 0xe0..0xef -> video(payload, media)
                kind in 0xc0..0xdf -> {
                    close(media)
                    elementary(payload)?.also { (es, timestamp) ->
                        if (timestamp != null && es.isNotEmpty()) {
                            // Bits 4–5 of the first PES header byte are the scrambling control,
                            // and a nonzero value means encrypted.
                            val encrypted = (payload.u8(0) shr 4) and 3 != 0
                            if (!encrypted || cipher != null) {
                                val samples = if (encrypted) cipher!!.open(es) else es
                                // 90 kHz PES clock to 8 kHz audio clock
                                media.add(RTSPMedia.Audio(AudioPacket(sound, samples, (timestamp * 8000L / 90000L).toInt().toUInt())))
                            }
                        }
                    }
                }
                else -> close(media)
            }
            offset += size
        }
        bytes = bytes.copyOfRange(offset, bytes.size)
        buffer = bytes
        return media
    }

    fun flush(): List<RTSPMedia> = mutableListOf<RTSPMedia>().also(::close)

    private fun elementary(b: ByteArray): Pair<ByteArray, Long?>? {
        // Byte 2 is the PES header data length, so the elementary data starts at 3 plus that
        // value.
        if (b.size < 3 || 3 + b.u8(2) > b.size) return null
        var timestamp: Long? = null
        // A PTS is read only when the PTS flag is set and the header holds at least its five
        // bytes, which are assembled into a 33-bit value.
        if (b.u8(1) and 0x80 != 0 && b.u8(2) >= 5) {
            timestamp = ((b.u8(3) and 0x0e).toLong() shl 29) or (b.u8(4).toLong() shl 22) or ((b.u8(5) and 0xfe).toLong() shl 14) or (b.u8(6).toLong() shl 7) or (b.u8(7).toLong() shr 1)
        }
        return b.copyOfRange(3 + b.u8(2), b.size) to timestamp
    }

    private fun video(b: ByteArray, output: MutableList<RTSPMedia>) {
        val (es, timestamp) = elementary(b) ?: return
        if (timestamp != null) {
            close(output); stamp = timestamp
            time?.takeIf { anchor == null }?.let { anchor = HikvisionRecordingAnchor.of(it, timestamp.toInt().toUInt()) }
        }
        val sealed = (b.u8(0) shr 4) and 3 != 0
        val prefix = when {
            es.startsWith(byteArrayOf(0,0,0,1)) -> 4
            es.startsWith(byteArrayOf(0,0,1)) -> 3
            else -> 0
        }
        // A fresh unit starts only when a start code is present and either the data-alignment bit
        // (0x04) is set or nothing is pending. Otherwise the bytes continue the last unit.
        if (prefix > 0 && (b.u8(0) and 4 != 0 || units.isEmpty())) {
            if (sealed) units.add(Unit(es.copyOfRange(prefix, es.size), true)) else units.addAll(AnnexB.split(es).map { Unit(it, false) })
        }
        else if (units.isNotEmpty()) units[units.lastIndex].bytes += es
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
        size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

    private fun close(output: MutableList<RTSPMedia>) {
        // Pending units are detached before the checks, so an early return drops them.
        val pending = units; units = mutableListOf(); val codec = codec
        if (pending.isEmpty() || codec == null || encryptedWithoutKey) return
        val decoded = pending.map { unit ->
            if (!unit.sealed) unit.bytes
            else cipher?.run { if (codec == VideoCodec.H264) open(unit.bytes) else decrypt(unit.bytes, VideoCodec.H265) }
                ?: run { encryptedWithoutKey = true; return }
        }
        // A key frame is an H.264 NAL type 5, or an H.265 type in 16..21.
        val key = decoded.any { it.isNotEmpty() && if (codec == VideoCodec.H264) it[0].toInt() and 0x1f == 5 else (it[0].toInt() shr 1 and 0x3f) in 16..21 }
        output.add(RTSPMedia.Video(VideoAccessUnit(codec, decoded, stamp.toUInt(), key)))
    }

    private fun map(b: ByteArray) {
        if (b.size < 4) return
        val descriptors = (b.u8(2) shl 8) or b.u8(3)
        val programs = descriptors + 6
        if (programs > b.size) return
        var at = 4
        // Walks the descriptor loop, whose length is in bytes 2–3, and copies six bytes from a
        // matching type-0x40 descriptor into time.
        while (at + 2 <= descriptors + 4) {
            val type = b.u8(at); val size = b.u8(at + 1); val body = at + 2
            if (type == 0x40 && size >= 10 && body + size <= b.size && b.u8(body) == 0x48 && b.u8(body + 1) == 0x4b) time = b.copyOfRange(body + 4, body + 10)
            at = body + size
        }
        at = programs
        // The entry loop is bounded by the two-byte map length that follows the descriptors,
        // clipped to the payload size.
        val end = minOf(b.size, programs + ((b.u8(descriptors + 4) shl 8) or b.u8(descriptors + 5)))
        while (at + 4 <= end) {
            when (b.u8(at)) {
                0x1b -> codec = VideoCodec.H264
                0x24 -> codec = VideoCodec.H265
                0x90 -> sound = AudioPacket.Codec.ALaw
                0x91 -> sound = AudioPacket.Codec.ULaw
            }
            at += 4 + (b.u8(at + 2) shl 8 or b.u8(at + 3))
        }
    }

    private class Unit(var bytes: ByteArray, val sealed: Boolean)
}
