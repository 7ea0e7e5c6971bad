package com.melvinor.watchpost.core

/**
 * The cloud tunnel's data-plane framing.
 * 2003 datagrams carry the "XMIP" tag at offset 12. The flag byte (21) names
 * the segment kind: the DATA bit (2, plus START 4 and END 8) carries a body;
 * the ACK bit (1) acknowledges up to a sequence, given as a base at 16 plus
 * a count in the byte at 20, which is capped at 16.
 */
class XMIPPacket(val kind: Kind) {
    sealed class Kind {
        class Data(val sequence: UInt, val first: Boolean, val last: Boolean, val body: ByteArray) : Kind() {
            /**
             * ByteArray equality is by reference, so the body is compared by content; hashCode
             * leaves out the flags, which still agrees with equals.
             */
            override fun equals(other: Any?) = other is Data && other.sequence == sequence
                && other.first == first && other.last == last
                && other.body.contentEquals(body)
            override fun hashCode() = 31 * sequence.hashCode() + body.contentHashCode()
            override fun toString() =
                "Data(sequence=$sequence, first=$first, last=$last, body=${body.size} B)"
        }
        data class Ack(val next: UInt) : Kind()
    }

    fun encoded(): ByteArray {
        val d = XMCloudMessage.header(XMCloudMessage.data, size = 24)
        "XMIP".encodeToByteArray().copyInto(d, 12, 0, 4)
        when (val k = kind) {
            is Kind.Data -> {
                // Length counts from offset 12, the tag plus eight header bytes: a 100-byte body
                // gives 112, an ack 12.
                d.put(k.body.size + 12, 6)
                d.put(k.sequence, 16)
                d[20] = 1
                var flags = 2
                if (k.first) flags = flags or 4
                if (k.last) flags = flags or 8
                d[21] = flags.toByte()
                return d + k.body
            }
            is Kind.Ack -> {
                // The count below `next` is capped at 16.
                val selective = minOf(k.next, 16u)
                d.put(12, 6)
                d.put(k.next - selective, 16)
                d[20] = selective.toByte()
                d[21] = 1
                return d
            }
        }
    }

    companion object {
        const val ackSpan = 16
        const val pieceSize = 0x4f4 // 1268

        fun of(d: ByteArray): XMIPPacket? {
            if (d.size < 24 || XMCloudMessage.number(d) != XMCloudMessage.data) return null
            if (!d.copyOfRange(12, 16).contentEquals("XMIP".encodeToByteArray())) return null
            val flags = d.u8(21)
            // DATA is tested first, so a flag byte with both bits set decodes as Data.
            return when {
                flags and 2 != 0 -> XMIPPacket(Kind.Data(
                    sequence = d.u32le(16),
                    first = flags and 4 != 0,
                    last = flags and 8 != 0,
                    body = d.copyOfRange(24, d.size)))
                // The count byte is read as 0..255 with no cap on input.
                flags and 1 != 0 -> XMIPPacket(Kind.Ack(d.u32le(16) + d.u8(20).toUInt()))
                else -> null
            }
        }
    }
}
