/*
 * Turns a stream of RTP packets into H.264 or H.265 access units. It checks the fixed header,
 * skips CSRCs, extension and padding, and hands the payload to a codec-specific handler. The
 * handlers split single, aggregated and fragmented payloads into NAL units, decrypt flagged ones
 * through the optional cipher, and collect them in the shared nalus list. A unit is emitted by
 * flush when the RTP timestamp changes or the marker bit is set. Sequence gaps, orphan fragments
 * or undecryptable data mark the unit broken, so it is dropped and output waits for the next
 * keyframe, while JPEG payloads are ignored.
 */
package com.melvinor.watchpost.core

/**
 * Stateful RTP to NALU depacketizer with optional Hikvision private-extension
 * stream decryption.
 */
class RTPDepacketizer internal constructor(
    val codec: VideoCodec,
    private var parameterSets: List<ByteArray>,
    private val cipher: HikvisionStreamCipher? = null
) {
    /**
     * Set when an encrypted NAL cannot be decrypted, either because cipher is null or because
     * decrypt returns null, and never cleared afterwards.
     */
    var encryptedWithoutKey = false
        private set

    private var lastSeq: Int? = null
    private var currentTS: UInt? = null
    private val nalus = mutableListOf<ByteArray>()
    private var fragment: ByteArrayBuilder? = null
    private var fragmentEncrypted: Boolean = false
    private var packetEncrypted: Boolean = false
    private var broken: Boolean = false
    /**
     * Starts true so nothing is emitted before the first keyframe, and is set again after any
     * broken unit.
     */
    private var waitForKeyframe = true

    /**
     * Returns zero, one or two units: one flushed on a timestamp change for the previous frame,
     * and one when this packet carries the marker bit.
     */
    fun push(packet: ByteArray): List<VideoAccessUnit> {
        if (packet.size < 12) return emptyList()
        val version = u8(packet, 0) shr 6
        if (version != 2) return emptyList()

        val hasPadding = (u8(packet, 0) and 0x20) != 0
        val hasExtension = (u8(packet, 0) and 0x10) != 0
        val csrcCount = u8(packet, 0) and 0x0F
        val marker = (u8(packet, 1) and 0x80) != 0
        val seq = (u8(packet, 2) shl 8) or u8(packet, 3)
        val ts = (u8(packet, 4) shl 24) or
            (u8(packet, 5) shl 16) or
            (u8(packet, 6) shl 8) or
            u8(packet, 7)

        // For example, a csrcCount of 2 gives an offset of 20, and an extension with a length of 3
        // words then adds 4 + 12, giving 36.
        var payloadOffset = 12 + 4 * csrcCount
        var encrypted = false
        if (hasExtension) {
            if (packet.size < payloadOffset + 4) return emptyList()
            val extHeader = u8(packet, payloadOffset)
            // Hikvision marks encrypted payloads with a 0x40 0x00 extension profile
            encrypted = extHeader == 0x40 && u8(packet, payloadOffset + 1) == 0
            val extWords = (u8(packet, payloadOffset + 2) shl 8) or u8(packet, payloadOffset + 3)
            payloadOffset += 4 + extWords * 4
        }
        packetEncrypted = encrypted

        var payloadEnd = packet.size
        if (hasPadding) {
            // The last byte holds the padding count, so a 100-byte packet whose last byte is 4
            // gives an end of 96.
            payloadEnd -= u8(packet, packet.size - 1)
        }
        if (payloadOffset >= payloadEnd) return emptyList()

        val out = mutableListOf<VideoAccessUnit>()
        val tsValue = ts.toUInt()

        lastSeq?.let { previous ->
            if (seq != (previous + 1) and 0xFFFF) {
                broken = true
                fragment = null
            }
        }
        lastSeq = seq

        currentTS?.let { prevTS ->
            if (prevTS != tsValue) {
                // A unit that has no NALs and is not broken is not flushed here.
                if (nalus.isNotEmpty() || broken) {
                    flush()?.let { out.add(it) }
                }
            }
        }
        currentTS = tsValue

        when (codec) {
            VideoCodec.H264 -> handleH264(packet, payloadOffset, payloadEnd)
            VideoCodec.H265 -> handleH265(packet, payloadOffset, payloadEnd)
            VideoCodec.Jpeg -> Unit
        }

        if (marker) {
            flush()?.let { out.add(it) }
        }
        return out
    }

    /**
     * Every path resets nalus, fragment, broken and currentTS so the next packet starts a fresh
     * unit. A unit is returned only when its data is intact and a keyframe has already been seen
     * or this unit contains one.
     */
    private fun flush(): VideoAccessUnit? {
        val ts = currentTS ?: run {
            nalus.clear()
            fragment = null
            broken = false
            currentTS = null
            return null
        }
        if (nalus.isEmpty()) {
            nalus.clear()
            fragment = null
            // An empty unit that was broken still forces a wait for the next keyframe.
            if (broken) waitForKeyframe = true
            broken = false
            currentTS = null
            return null
        }
        if (broken) {
            nalus.clear()
            fragment = null
            broken = false
            currentTS = null
            waitForKeyframe = true
            return null
        }

        val isKey = nalus.any(::isKeyframeNAL)
        if (waitForKeyframe && !isKey) {
            nalus.clear()
            fragment = null
            broken = false
            currentTS = null
            return null
        }
        waitForKeyframe = false

        val payload = nalus.toList()
        nalus.clear()
        fragment = null
        broken = false
        currentTS = null

        // Parameter sets are prepended only to the first emitted unit and then cleared.
        val finalPayload = if (parameterSets.isNotEmpty()) {
            val merged = parameterSets + payload
            parameterSets = emptyList()
            merged
        } else {
            payload
        }

        return VideoAccessUnit(codec, finalPayload, ts, isKey)
    }

    private fun isKeyframeNAL(nal: ByteArray): Boolean {
        if (nal.isEmpty()) return false
        val header0 = u8(nal, 0)
        return when (codec) {
            VideoCodec.H264 -> (header0 and 0x1F) == 5
            VideoCodec.H265 -> {
                val type = (header0 shr 1) and 0x3F
                // Types 16 to 21 are the H.265 IRAP pictures.
                type in 16..21
            }
            VideoCodec.Jpeg -> true
        }
    }

    private fun handleH264(payload: ByteArray, offset: Int, end: Int) {
        val nalType = u8(payload, offset) and 0x1F
        when (nalType) {
            in 1..23 -> append(payload.copyOfRange(offset, end), packetEncrypted)
            // This is STAP-A: one header byte followed by length-prefixed NALs.
            24 -> aggregate(payload, offset, end, headerLength = 1)
            28 -> {
                // The packet needs the indicator, the fragment header and at least one payload
                // byte.
                if (end - offset <= 2) return
                val indicator = u8(payload, offset)
                val fragHeader = u8(payload, offset + 1)
                val start = (fragHeader and 0x80) != 0
                val finish = (fragHeader and 0x40) != 0
                val rtpNalType = fragHeader and 0x1F

                if (start) {
                    val builder = ByteArrayBuilder(maxOf(4096, (end - offset) * 4))
                    // The NAL header is rebuilt from the indicator's F and NRI bits and the
                    // fragment's type; for example, indicator 0x7C and fragment header 0x85 give
                    // 0x65.
                    builder.append(((indicator and 0xE0) or rtpNalType).toByte())
                    builder.append(payload, offset + 2, end)
                    fragment = builder
                    // The encryption flag of the start packet applies to the whole reassembled
                    // NAL.
                    fragmentEncrypted = packetEncrypted
                } else {
                    val current = fragment ?: run {
                        // A continuation without a start packet, such as after a lost start,
                        // breaks the unit.
                        broken = true
                        return
                    }
                    current.append(payload, offset + 2, end)
                }
                if (finish) {
                    fragment?.let { append(it.toByteArray(), fragmentEncrypted) }
                    fragment = null
                }
            }
            else -> Unit
        }
    }

    /**
     * An encrypted NAL that cannot be decrypted is discarded, and the unit is marked broken so
     * flush drops it.
     */
    private fun append(nal: ByteArray, encrypted: Boolean) {
        if (!encrypted) {
            nalus.add(nal)
            return
        }

        val decrypted = cipher?.decrypt(nal, codec)
        if (decrypted != null) {
            nalus.add(decrypted)
            return
        }

        encryptedWithoutKey = true
        broken = true
    }

    private fun handleH265(payload: ByteArray, offset: Int, end: Int) {
        if (end - offset < 2) return
        val header0 = u8(payload, offset)
        val nalType = (header0 shr 1) and 0x3F
        when (nalType) {
            49 -> {
                // The packet needs the two payload header bytes, the fragment header and at least
                // one payload byte.
                if (end - offset <= 3) return
                val fragHeader = u8(payload, offset + 2)
                val start = (fragHeader and 0x80) != 0
                val finish = (fragHeader and 0x40) != 0
                val rtpNalType = fragHeader and 0x3F

                if (start) {
                    val builder = ByteArrayBuilder(maxOf(4096, (end - offset) * 4))
                    // This keeps bits 0x81 of the payload header and puts the fragment type in
                    // bits 1 to 6; for example, header0 0x62 with type 19 gives 0x26.
                    val nalHeader0 = (header0 and 0x81) or ((rtpNalType shl 1) and 0xFF)
                    val nalHeader1 = u8(payload, offset + 1)
                    builder.append(nalHeader0.toByte())
                    builder.append(nalHeader1.toByte())
                    builder.append(payload, offset + 3, end)
                    fragment = builder
                    fragmentEncrypted = packetEncrypted
                } else {
                    val current = fragment ?: run {
                        broken = true
                        return
                    }
                    current.append(payload, offset + 3, end)
                }
                if (finish) {
                    fragment?.let { append(it.toByteArray(), fragmentEncrypted) }
                    fragment = null
                }
            }
            // This is an aggregation packet with a two-byte payload header.
            48 -> aggregate(payload, offset, end, headerLength = 2)
            // Packets of type 50 are dropped.
            50 -> Unit
            else -> append(payload.copyOfRange(offset, end), packetEncrypted)
        }
    }

    /**
     * Each entry is a 16-bit big-endian length followed by that many bytes. A zero or overrunning
     * length marks the unit broken and stops the loop, but NALs already appended are kept. A
     * single trailing byte is ignored.
     */
    private fun aggregate(payload: ByteArray, offset: Int, end: Int, headerLength: Int) {
        var pos = offset + headerLength
        while (pos + 2 <= end) {
            val size = (u8(payload, pos) shl 8) or u8(payload, pos + 1)
            pos += 2
            if (size <= 0 || pos + size > end) {
                broken = true
                break
            }
            append(payload.copyOfRange(pos, pos + size), packetEncrypted)
            pos += size
        }
    }
}
