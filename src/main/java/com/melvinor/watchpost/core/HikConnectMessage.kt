/*
 * builds and parses one protocol message. encoded lays out the fixed header, the optional expand
 * attributes, then the tag-length-value body, encrypting the body when the mask asks and a key is
 * given. of reverses this, rejecting a bad first nibble, length or checksum before decoding. the
 * companion's encode, decode, checksum and crypt serve both directions, so a layout change must be
 * made on both sides.
 */
package com.melvinor.watchpost.core

/**
 * wire format and crypto of the hik-connect client-service protocol: the 12-byte header (crc-8
 * over the checksum zeroed header plus body), the header ("expand") and body attributes,
 * and aes-128-cbc bodies under a fixed iv.
 */
data class HikConnectMessage(
    val op: Int,
    val sequence: UInt = 0u,
    val mask: Mask = Mask(),
    val expand: List<Attribute> = emptyList(),
    val attributes: List<Attribute> = emptyList(),
    val version: Int = defaultVersion
) {
    /**
     * a plain class with its own equals and hashCode, since ByteArray compares by reference;
     * attributes are equal when tag and bytes match.
     */
    class Attribute(val tag: Int, val value: ByteArray) {
        /** text values are stored utf-8 encoded. */
        constructor(tag: Int, text: String) : this(tag, text.encodeToByteArray())

        override fun equals(other: Any?) =
            other is Attribute && other.tag == tag && other.value.contentEquals(value)

        override fun hashCode() = tag * 31 + value.contentHashCode()

        override fun toString() = "Attribute(${tag.toString(16)}, ${value.hex()})"

        companion object {
            /** attribute from literal byte values. */
            fun bytes(tag: Int, vararg bytes: Int) =
                Attribute(tag, ByteArray(bytes.size) { bytes[it].toByte() })
        }
    }

    /**
     * mask byte bits: 7 encrypted, 6 saltVersion, 5 to 3 saltIndex, 2 expand, 1 longData; bit 0 is
     * unused and dropped on parse.
     */
    data class Mask(
        val encrypted: Boolean = false,
        val saltVersion: Int = 0,
        val saltIndex: Int = 0,
        val expand: Boolean = false,
        val longData: Boolean = true
    ) {
        /**
         * each field is masked to its width before shifting, e.g. encrypted with saltVersion 1,
         * saltIndex 3 and longData gives 0x80 or 0x40 or 0x18 or 0x02 = 0xda.
         */
        val byte: Int
            get() = (if (encrypted) 0x80 else 0) or (saltVersion and 1 shl 6) or
                (saltIndex and 7 shl 3) or (if (expand) 4 else 0) or (if (longData) 2 else 0)

        companion object {
            // inverse of byte, so of(0xda) restores the example above.
            fun of(byte: Int) = Mask(
                encrypted = byte and 0x80 != 0,
                saltVersion = (byte shr 6) and 1,
                saltIndex = (byte shr 3) and 7,
                expand = byte and 4 != 0,
                longData = byte and 2 != 0
            )
        }
    }

    object Op {
        const val setup = 0x0B02
        const val setupReply = 0x0B03
        const val relay = 0x0B04
        const val relayReply = 0x0B05
        const val punch = 0x0C00
        const val punchReply = 0x0C01
        const val play = 0x0C02
        const val playReply = 0x0C03
        const val deviceReady = 0x0C06
        const val teardown = 0x0C04
        const val rate = 0x0C14
        const val pause = 0x0C10
        const val resume = 0x0C12
    }

    /** first value wins for duplicated tags. */
    fun first(tag: Int) = attributes.firstOrNull { it.tag == tag }?.value

    /**
     * if crypt returns null the plaintext body is sent. the checksum slot stays 0 until the full
     * message is built, which is the state of verifies against.
     */
    fun encoded(key: ByteArray? = null): ByteArray {
        var body = encode(attributes, mask.longData)
        if (mask.encrypted && key != null) body = crypt(body, key, false) ?: body
        val expand = if (mask.expand) encode(this.expand, false) else ByteArray(0)
        val out = ByteArrayBuilder()
        // first byte 0xe2; the parser only checks its high nibble 0xe.
        out.append(byteArrayOf(
            0xe2.toByte(), mask.byte.toByte(), (op shr 8).toByte(), op.toByte()
        ))
        out.append(byteArrayOf(
            (sequence shr 24).toByte(), (sequence shr 16).toByte(),
            (sequence shr 8).toByte(), sequence.toByte()
        ))
        // header length (12 fixed bytes plus the expand field), then the checksum slot
        out.append(byteArrayOf(
            (version shr 8).toByte(), version.toByte(), (expand.size + 12).toByte(), 0
        ))
        out.append(expand)
        out.append(body)
        val message = out.toByteArray()
        message[11] = checksum(message).toByte() // crc-8 maxim-dow
        return message
    }

    companion object {
        /** first known client version. */
        val defaultVersion = HikConnectClientVersion.known[0]

        /**
         * reflected crc-8 starting at zero: each byte is xored in, then shifted right eight times,
         * xoring 0x8c whenever a 1 bit falls off.
         */
        fun checksum(data: ByteArray): Int {
            var value = 0
            for (byte in data) {
                value = value xor (byte.toInt() and 0xff)
                for (i in 0 until 8) {
                    val outbound = value and 1 != 0
                    value = value shr 1
                    if (outbound) value = value xor 0x8c
                }
            }
            return value and 0xff
        }

        internal fun encode(attributes: List<Attribute>, longData: Boolean) =
            ByteArrayBuilder().apply {
                for (a in attributes) {
                    append(a.tag.toByte())
                    // only tag 7 in long-data mode gets a two-byte big-endian length, e.g. a
                    // 300-byte value is written 07 01 2c; every other tag gets one length byte.
                    if (a.tag == 7 && longData) {
                        val length = a.value.size
                        append((length shr 8).toByte())
                        append((length and 0xff).toByte())
                    } else {
                        append(a.value.size.toByte())
                    }
                    append(a.value)
                }
            }.toByteArray()

        internal fun decode(b: ByteArray, longData: Boolean): List<Attribute> {
            val out = mutableListOf<Attribute>()
            var p = 0
            // needs at least tag and length bytes; a lone trailing byte is ignored.
            while (p + 2 <= b.size) {
                val tag = u8(b, p)
                var length = u8(b, p + 1)
                var start = p + 2
                if (tag == 7 && longData) {
                    // a long tag 7 without its second length byte ends parsing.
                    if (p + 3 > b.size) break
                    length = length shl 8 or u8(b, p + 2)
                    start = p + 3
                }
                // a value running past the buffer is clipped to what remains rather than failing.
                val end = minOf(start + length, b.size)
                out += Attribute(tag, b.copyOfRange(start, end))
                p = end
                // tag 0xff with zero length ends the list; bytes after it are not parsed.
                if (tag == 0xff && length == 0) break
            }
            return out
        }

        internal fun crypt(data: ByteArray, key: ByteArray, decrypt: Boolean): ByteArray? {
            // null for keys under 16 bytes, or for decryption input that is empty or not whole
            // 16-byte blocks; only the first 16 key bytes are used.
            if (key.size < 16 || (decrypt && (data.size % 16 != 0 || data.isEmpty()))) return null
            val iv = "01234567".encodeToByteArray() + ByteArray(8) // fixed iv
            return PlatformCipher.aesCBC(key.copyOfRange(0, 16), iv, data, decrypt)
        }

        /** parses one message. encrypted bodies decrypt only when a key is supplied;
         *  otherwise they surface without attributes. null when the header or checksum
         *  doesn't match. */
        fun of(b: ByteArray, key: ByteArray? = null): HikConnectMessage? {
            // rejects buffers shorter than the fixed header or whose first byte's high nibble
            // isn't 0xe.
            if (b.size < 12 || u8(b, 0) shr 4 != 0xe) return null
            val checked = b.copyOf()
            checked[11] = 0
            val headerLength = u8(b, 10)
            // headerLength counts the 12 fixed bytes plus expand, so the body starts there.
            if (checksum(checked) != u8(b, 11) || headerLength < 12 || headerLength > b.size) return null
            val mask = Mask.of(u8(b, 1))
            val expand = if (mask.expand) decode(b.copyOfRange(12, headerLength), false)
                         else emptyList()
            var body = b.copyOfRange(headerLength, b.size)
            var attributes = emptyList<Attribute>()
            // an encrypted body with no key stays undecoded and yields no attributes.
            if (!mask.encrypted || key != null) {
                // when decryption is refused, header fields and expand are still returned, without
                // attributes.
                if (mask.encrypted) body = crypt(body, key!!, true) ?: return HikConnectMessage(
                    u8(b, 2) shl 8 or u8(b, 3), b.be32(4), mask, expand, version = u8(b, 8)
                        shl 8 or u8(b, 9)
                )
                attributes = decode(body, mask.longData)
            }
            return HikConnectMessage(
                u8(b, 2) shl 8 or u8(b, 3), b.be32(4), mask, expand, attributes,
                u8(b, 8) shl 8 or u8(b, 9)
            )
        }
    }
}
