package com.melvinor.watchpost.core

/// In-band wall-clock reference carried in a Hikvision RTP header extension.
/// The 6-byte field decodes as
/// year-2000:8 | month:4 | day:5 | hour:5 | minute:6 | second:6 | ms:10.
data class HikvisionRecordingAnchor private constructor(
    val year: Int,
    val month: Int,
    val day: Int,
    val hour: Int,
    val minute: Int,
    val second: Int,
    val millisecond: Int,
    val rtpTimestamp: UInt,
) {
    /// Epoch seconds of the decoded instant, given the device's UTC offset in seconds.
    fun date(utcOffset: Int): Double =
        DeviceTimeZone.days(year, month, day) * 86400.0 +
            hour * 3600.0 + minute * 60.0 + second - utcOffset + millisecond / 1000.0

    companion object {
        /// Decodes the wall-clock tag from an RTP packet, taking the RTP timestamp from
        /// the packet header.
        internal fun parse(packet: ByteArray): HikvisionRecordingAnchor? {
            // 28 bytes is the shortest packet holding the tag with no CSRCs: a 12-byte RTP header,
            // a 4-byte extension header and 12 bytes of extension data.
            if (packet.size < 28) return null
            if (packet[0].toInt() and 0xC0 shr 6 != 2) return null // RTP version 2
            if (packet[0].toInt() and 0x10 == 0) return null       // ext bit
            if (packet[1].toInt() and 0x7F != 112) return null     // payload type 112
            // Each CSRC entry moves the extension 4 bytes further in.
            val csrc = (packet[0].toInt() and 0x0F) * 4
            val blockEnd = csrc + 28
            if (packet.size < blockEnd) return null
            // Tag magic '@' ? 'H' 'K' at the start of the extension data.
            if ((packet[csrc + 16].toInt() and 0xFF) != 64 ||
                (packet[csrc + 18].toInt() and 0xFF) != 72 ||
                (packet[csrc + 19].toInt() and 0xFF) != 75
            ) {
                return null
            }
            // Big-endian RTP timestamp from header bytes 4 to 7.
            val rtpTimestamp = ((packet[4].toInt() and 0xFF).toUInt() shl 24) or
                ((packet[5].toInt() and 0xFF).toUInt() shl 16) or
                ((packet[6].toInt() and 0xFF).toUInt() shl 8) or
                (packet[7].toInt() and 0xFF).toUInt()
            return of(packet.copyOfRange(csrc + 22, blockEnd), rtpTimestamp)
        }

        internal fun of(t: ByteArray, rtpTimestamp: UInt): HikvisionRecordingAnchor? {
            if (t.size != 6) return null
            // Bytes 1 to 5 form a 40-bit big-endian word, and byte 0 is the year offset.
            var bits = 0L
            for (i in 1..5) {
                bits = (bits shl 8) or (t[i].toInt() and 0xFF).toLong()
            }
            val year = 2000 + (t[0].toInt() and 0xFF)
            val month = ((bits shr 36) and 0xF).toInt()
            val day = ((bits shr 31) and 0x1F).toInt()
            val hour = ((bits shr 26) and 0x1F).toInt()
            val minute = ((bits shr 20) and 0x3F).toInt()
            val second = ((bits shr 14) and 0x3F).toInt()
            // The low 4 bits are unused. For example, low bits 0x1F40 give (0x1F40 shr 4) and
            // 0x3FF = 500 ms.
            val ms = ((bits shr 4) and 0x3FF).toInt()
            // Fields are taken as decoded, without range checks.
            return HikvisionRecordingAnchor(year, month, day, hour, minute, second, ms, rtpTimestamp)
        }
    }
}
