package com.melvinor.watchpost.core

import kotlin.random.Random

/**
 * The XMEye cloud-plane messages as datagram layouts: a mark byte, 0x20,
 * then the 16-bit little-endian message number at offset 2.
 */
object XMCloudMessage {
    /** Where the cloud is asked; a test points these at a local stand-in. */
    @Volatile var dispatcherHost = "secu100.net"
    @Volatile var dispatcherPort = 7999
    @Volatile var statusPort = 8777

    const val stun = 1000
    const val connect = 1004
    const val punchNumber = 2000
    const val punched = 2001
    const val aliveNumber = 2002
    const val data = 2003
    const val byeNumber = 2004

    private const val anyDevice = "1234567890ab"

    /**
     * Bytes past the header stay zero; callers write their fields at fixed offsets into the larger
     * buffers sized here.
     */
    internal fun header(number: Int, mark: Int = 0x12, size: Int = 4): ByteArray =
        ByteArray(size).also { d -> d[0] = mark.toByte(); d[1] = 0x20; d.put(number, 2) }

    /** The message number in a reply, if `d` carries the family's header shape. */
    fun number(d: ByteArray): Int? =
        if (d.size >= 4 && d[1] == 0x20.toByte()) d.u16le(2) else null

    /** A dispatcher question for a device: which edge serves it. */
    fun dispatcherRequest(): ByteArray =
        header(0x05f4, 0x14, 104).also { it.put(anyDevice, 4) }

    /** The answered edge, or null when the reply carries no hostname. */
    fun dispatcherReply(d: ByteArray): CloudAddress? {
        // 32 bytes covers the port read at 28..29.
        if (d.size < 32 || number(d) != 0x05f5) return null
        val host = d.cString(4, 24)?.takeIf { it.isNotEmpty() } ?: return null
        return CloudAddress(host, d.u16le(28))
    }

    /** Status check for the given serials, sent comma-joined. */
    fun statusRequest(serials: List<String>): ByteArray =
        byteArrayOf(0x15, 0x20, 0x00, 0xb0.toByte()) +
            serials.joinToString(",").encodeToByteArray() + byteArrayOf(0)

    /** A status reply: the echoed serial and, when the reply names one, the
     * server address. */
    data class Status(val serial: String, val server: CloudAddress?)

    fun statusReply(d: ByteArray): Status? {
        // The mark byte must match the 0x15 used by statusRequest; the request carries number
        // 0xb000 in bytes 2-3 and the reply 0xb001.
        if (d.size < 9 || d[0] != 0x15.toByte() || number(d) != 0xb001) return null
        // The serial field is up to 100 bytes from offset 8, shortened to what the datagram holds.
        val sn = d.cString(8, minOf(100, d.size - 8)) ?: return null
        // A server is read only when the word at 4 is 1 and the reply reaches the port at
        // 128..129.
        if (d.u32le(4) != 1u || d.size < 132)
            return Status(sn, null)
        val host = d.cString(108, 20)?.takeIf { it.isNotEmpty() } ?: return Status(sn, null)
        return Status(sn, CloudAddress(host, d.u16le(128)))
    }

    /** 1000: where the cloud thinks this endpoint is. */
    fun stunRequest(): ByteArray = header(stun)

    /** The endpoint the cloud sees for us inside the reply. */
    fun stunReply(d: ByteArray): CloudAddress? {
        // 22 bytes covers the port at 20..21.
        if (d.size < 22 || number(d) != 1001) return null
        val host = d.cString(4, 16)?.takeIf { it.isNotEmpty() } ?: return null
        return CloudAddress(host, d.u16le(20))
    }

    /**
     * 1004: offer our outer and local addresses for a peer to connect to.
     * The local addresses are sent comma-joined, cut to 120 characters.
     */
    fun connectRequest(id: UInt, client: String, serial: String, outer: CloudAddress, local: List<String>, localPort: Int, uptime: UInt): ByteArray {
        // The trailing word at 360 fills the last four bytes of the 364.
        val d = header(connect, size = 364)
        d.put(id, 4)
        d.put(client, 8)
        d.put(serial, 108)
        d.put(outer.host, 208)
        d.put(outer.port, 224)
        d.put(localPort, 226)
        d.put(local.joinToString(",").take(120), 228)
        d.put(uptime, 352)
        d.put(1u, 360)
        return d
    }

    /**
     * 1004 from the peer: its id, its outer address and, when given, its
     * local address.
     */
    data class Peer(val id: UInt, val outer: CloudAddress, val local: CloudAddress?)

    /**
     * The datagram has to reach 328, the end of the 100-byte local field at 228.
     */
    fun peer(d: ByteArray): Peer? {
        if (d.size < 328 || number(d) != connect) return null
        val outerHost = d.cString(208, 16)?.takeIf { it.isNotEmpty() } ?: return null
        val outer = CloudAddress(outerHost, d.u16le(224))
        val localHost = d.cString(228, 100)
        val local = localHost?.takeIf { it.isNotEmpty() }?.let {
            // The local address takes its port from 226, the slot connectRequest fills with
            // localPort.
            CloudAddress(it, d.u16le(226))
        }
        return Peer(d.u32le(4), outer, local)
    }

    /** A punch datagram: message number, id, name and round. */
    fun punch(number: Int, id: UInt, name: String, round: Int): ByteArray {
        val d = header(number, size = 112)
        d.put(id, 4)
        d.put(name, 8)
        d.put(round, 108)
        return d
    }

    /**
     * Only the size is checked, not the message number, so any datagram of 112 bytes or more
     * yields a round.
     */
    fun punchRound(d: ByteArray): Int? =
        if (d.size >= 112) d.u16le(108) else null

    /** Punch report for the client. */
    fun punchReport(client: String): ByteArray =
        ByteArray(112).also {
            // Written byte by byte rather than through header() because the mark here is 0x01.
            it[0] = 0x01.toByte()
            it[1] = 0x20
            it[2] = 0xf0.toByte()
            it[3] = 0x72.toByte()
            it.put(1u, 4)
            it.put(client, 8)
            it.put(1u, 108)
        }

    /** 2002: keepalive carrying a counter. */
    fun alive(counter: Int): ByteArray =
        header(aliveNumber, size = 8).also { it.put(counter, 4) }

    /** 2004. */
    fun bye(): ByteArray = header(byeNumber)

    /** A throwaway client identity: "!xmnatuuid-PhoneClient-" plus 23 digits. */
    fun clientID(): String =
        "!xmnatuuid-PhoneClient-" + (0 until 23).joinToString("") { Random.nextInt(10).toString() }
}
