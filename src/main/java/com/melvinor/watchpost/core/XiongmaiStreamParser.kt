/*
 * Splits a byte stream that arrives in arbitrary chunks into frames, carrying any incomplete tail
 * over to the next push call. The push function scans for the sync and type bytes, reads the
 * payload length from the header, and builds a frame of the kind the type byte selects. Bytes that
 * do not start a valid header are skipped and counted. The time and codec functions decode header
 * fields for I-frames.
 */
package com.melvinor.watchpost.core

/** Reassembles frames from stream segments: each frame starts with the 00 00 01 sync and a
 *  type byte; fc/fe headers are 16 bytes long, f9/fa/fd headers 8 bytes. */
class XiongmaiStreamParser {
    /**
     * Holds bytes left unconsumed by the previous push; they are joined in front of the next
     * chunk.
     */
    private var buffer = byteArrayOf()

    /**
     * Running count of bytes dropped while searching for a header; it is never reset.
     */
    var skippedBytes: Int = 0
        private set

    fun push(data: ByteArray): List<XiongmaiFrame> {
        if (buffer.isNotEmpty()) buffer = buffer + data else buffer = data

        val frames = mutableListOf<XiongmaiFrame>()
        val bytes = buffer
        val count = bytes.size
        var pos = 0

        // Eight bytes is the shortest header, so fewer remaining bytes wait for the next push.
        while (count - pos >= 8) {
            if (u8At(bytes, pos, 0) != 0 || u8At(bytes, pos, 1) != 0 || u8At(bytes, pos, 2) != 0x01) {
                pos += 1
                skippedBytes += 1
                continue
            }
            val typeByte = u8At(bytes, pos, 3)
            val headSize = when (typeByte) {
                0xf9, 0xfa, 0xfd -> 8
                0xfc, 0xfe -> 16
                else -> {
                    pos += 1
                    skippedBytes += 1
                    continue
                }
            }
            // A header or payload that runs past the data stops the scan, and pos stays on this
            // frame so it is retried once more bytes arrive.
            if (count - pos < headSize) break
            // Example: 0xfd reads bytes 4 to 7 as a 32-bit length, while 0xf9 and 0xfa read a
            // 16-bit length from bytes 6 and 7.
            val length = when (typeByte) {
                0xfc, 0xfe -> u32At(bytes, pos, 12)
                0xfd -> u32At(bytes, pos, 4)
                else -> u16At(bytes, pos, 6)
            }
            if (length < 0 || length > count - pos - headSize) break

            val payload = bytes.copyOfRange(pos + headSize, pos + headSize + length)
            frames += when (typeByte) {
                0xfa -> XiongmaiFrame(
                    kind = XiongmaiFrame.Kind.Audio,
                    payload = payload,
                    audioCodec = u8At(bytes, pos, 4),
                    audioRateCode = u8At(bytes, pos, 5)
                )

                0xfc, 0xfe -> XiongmaiFrame(
                    kind = XiongmaiFrame.Kind.IFrame,
                    payload = payload,
                    codec = codec(u8At(bytes, pos, 4), payload),
                    fps = u8At(bytes, pos, 5),
                    time = time(u32At(bytes, pos, 8).toUInt())
                )

                0xfd -> XiongmaiFrame(kind = XiongmaiFrame.Kind.PFrame, payload = payload)
                else -> XiongmaiFrame(kind = XiongmaiFrame.Kind.Info, payload = payload)
            }
            pos += headSize + length
        }

        // Keeps only the unconsumed tail, or an empty array when every byte was used.
        buffer = if (pos == count) byteArrayOf() else bytes.copyOfRange(pos, count)
        return frames
    }

    // little-endian reads relative to the start of the current frame
    private fun u8At(bytes: ByteArray, pos: Int, offset: Int): Int = u8(bytes, pos + offset)

    private fun u16At(bytes: ByteArray, pos: Int, offset: Int): Int =
        u8At(bytes, pos, offset) or (u8At(bytes, pos, offset + 1) shl 8)

    private fun u32At(bytes: ByteArray, pos: Int, offset: Int): Int =
        u16At(bytes, pos, offset) or (u16At(bytes, pos, offset + 2) shl 16)

    // packed date: year-2000, month, day, hour, minute, second
    companion object {
        // Example: t = (5 shl 26) or (3 shl 22) gives year 2005 and month 3, with every other
        // field 0.
        internal fun time(t: UInt): FrameTime = FrameTime(
            year = 2000u + ((t shr 26) and 0x3fu),
            month = (t shr 22) and 0xfu,
            day = (t shr 17) and 0x1fu,
            hour = (t shr 12) and 0x1fu,
            minute = (t shr 6) and 0x3fu,
            second = t and 0x3fu
        )

        // the low nibble of the header's type byte names the codec; otherwise the first NAL unit decides
        internal fun codec(typeByte: Int, payload: ByteArray): VideoCodec = when (typeByte and 0xf) {
            2 -> VideoCodec.H264
            3 -> VideoCodec.H265
            else -> {
                // Falls back to the H.265 NAL header: bits 1 to 6 of the first NAL byte equal to
                // 32 (a video parameter set) mean H.265, and anything else, including an empty
                // payload, gives H.264.
                val firstNal = AnnexB.split(payload, limit = 64).firstOrNull()?.firstOrNull() ?: 0
                if (((firstNal.toInt() shr 1) and 0x3f) == 32) VideoCodec.H265 else VideoCodec.H264
            }
        }
    }
}
