package com.melvinor.watchpost.core

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.withContext

/**
 * The manufacturer cloud transport: locating the device through the
 * dispatcher and the status server, and opening a connection to it
 * by hole punching.
 *
 * A status without a server is distinguished from no answer at all
 * ([XMCloudError.Offline]).
 *
 * A protocol trail is written out on request ([CoreDebug]).
 */
internal object XMCloud {

    private const val DISPATCHER_PORT = 7999
    private const val SERVER_PORT = 8777

    /**
     * Locates the device. Returns the cloud server the device is
     * connected to.
     */
    @Throws(XMCloudError.NoAnswer::class, XMCloudError.Offline::class)
    internal suspend fun locate(serial: String, socket: CloudSocket): CloudAddress {
        // The dispatcher host name is resolved off the calling context because resolution blocks.
        val dispatcherHosts = withContext(platformIO) {
            PlatformNetwork.resolve(XMCloudMessage.dispatcherHost)
        }
        trace("dispatcher ${dispatcherHosts.take(3).joinToString(", ")}")
        var cloudServer: CloudAddress? = null
        // Only the first three resolved hosts are tried, in order, and the first reply wins. An
        // empty resolution ends in NoAnswer.
        for (host in dispatcherHosts.take(3)) {
            cloudServer = socket.ask(
                XMCloudMessage.dispatcherRequest(),
                CloudAddress(host, XMCloudMessage.dispatcherPort), 2,
                XMCloudMessage::dispatcherReply,
            )
            if (cloudServer != null) break
        }
        val server = cloudServer ?: throw XMCloudError.NoAnswer
        trace("my server $server")
        val reply = socket.ask(
            XMCloudMessage.statusRequest(listOf(serial)),
            CloudAddress(server.host, XMCloudMessage.statusPort),
        ) { d ->
            val status = XMCloudMessage.statusReply(d)
            // Status replies for another serial are ignored, so the wait continues until the
            // requested device's status arrives.
            if (status != null && status.serial == serial) status else null
        } ?: throw XMCloudError.NoAnswer
        // A status without a server means the device is offline, which is distinct from getting no
        // reply at all.
        return reply.server ?: throw XMCloudError.Offline
    }

    private var connectionID: UInt = 999u
    private val idLock = PlatformLock()

    /**
     * The counter is shared by all connections and guarded by the lock. The first ID is 1000, and
     * UInt wraps on overflow.
     */
    private fun nextConnectionID(): UInt = idLock.withLock { ++connectionID }

    /**
     * Full tunnel setup: locate, STUN-bind this socket, answer the
     * server's peer info by opening the punch toward the device's
     * addresses, and drive the punch rounds until the device
     * confirms the hole.
     *
     * Returns the working device address.
     */
    @Throws(XMCloudError.NoAnswer::class, XMCloudError.Offline::class)
    internal suspend fun connect(serial: String, socket: CloudSocket): CloudAddress {
        val server = locate(serial, socket)
        trace("registered on $server")
        // Binding: the server tells this socket's outer address.
        val publicAddress = socket.ask(
            XMCloudMessage.stunRequest(), server,
        ) { XMCloudMessage.stunReply(it) } ?: throw XMCloudError.NoAnswer
        val localPort = socket.localPort
        trace("outer address $publicAddress, local port $localPort")

        val clientID = nextConnectionID()
        val requestID = XMCloudMessage.clientID()
        // Tunnel opening with the outer address and the addresses of
        // the local interfaces.
        val interfaces = LocalInterface.all()
        val ifaceAddrs = interfaces.map { it.addressString }
        val opening = XMCloudMessage.connectRequest(
            id = clientID, client = requestID,
            serial = serial, outer = publicAddress,
            local = ifaceAddrs, localPort = socket.localPort,
            uptime = PlatformClock.uptime().toUInt(),
        )

        val start = TimeSource.Monotonic.markNow()
        var lastOpening: TimeSource.Monotonic.ValueTimeMark? = null
        var punchTargets = ArrayList<CloudAddress>()
        var lastPunch: TimeSource.Monotonic.ValueTimeMark? = null
        var punchReported = false

        while (true) {
            // The whole setup gets 45 seconds. Once the device has shown up through peer info or a
            // punch, a timeout means Unreachable rather than NoAnswer.
            if (start.elapsedNow() >= 45.seconds)
                throw if (punchReported) XMCloudError.Unreachable
                else XMCloudError.NoAnswer

            // A null mark counts as due, so the opening goes out at once. It is then resent every
            // second until the device shows up.
            if (!punchReported && (lastOpening?.elapsedNow() ?: 1.seconds) >= 1.seconds) {
                socket.send(opening, server)
                lastOpening = TimeSource.Monotonic.markNow()
            }
            // While targets are known, every target is punched every 300 ms.
            if (punchTargets.isNotEmpty() &&
                (lastPunch?.elapsedNow() ?: 1.seconds) >= 300.milliseconds) {
                for (target in punchTargets.toList())
                    socket.send(
                        XMCloudMessage.punch(XMCloudMessage.punchNumber, clientID, requestID, 0),
                        target,
                    )
                lastPunch = TimeSource.Monotonic.markNow()
            }

            // The short receive timeout keeps the loop turning so the resends above stay on
            // schedule.
            val (data, from) = socket.receiveSuspending(milliseconds = 100) ?: continue
            val number = XMCloudMessage.number(data)
            trace("← ${number ?: "?"} ${data.size} B from $from")
            when (number) {
                XMCloudMessage.connect -> {
                    // Peer info from the server: open the punch
                    // toward all addresses of the device.
                    if (from != server || punchTargets.isNotEmpty()) continue
                    val peer = XMCloudMessage.peer(data) ?: continue
                    punchTargets.add(peer.outer)
                    peer.local?.let { punchTargets.add(it) }
                    trace("the device answered the server")
                    punchReported = true
                }
                XMCloudMessage.punchNumber -> {
                    // Punch from the device: answer its round and
                    // punch toward the sender as well.
                    if (from == server) continue
                    val round = XMCloudMessage.punchRound(data) ?: continue
                    // The device's round is echoed in a 2001, then a round-1 punch of our own
                    // follows.
                    socket.send(
                        XMCloudMessage.punch(XMCloudMessage.punched, clientID, requestID, round), from,
                    )
                    socket.send(
                        XMCloudMessage.punch(XMCloudMessage.punchNumber, clientID, requestID, 1), from,
                    )
                    if (from !in punchTargets) punchTargets.add(from)
                    punchReported = true
                }
                XMCloudMessage.punched -> {
                    // Confirmation from the device: the hole holds,
                    // the device is behind this address. The report
                    // goes to the server.
                    if (from == server) continue
                    if (XMCloudMessage.punchRound(data) == null) continue
                    socket.send(XMCloudMessage.punchReport(requestID), server)
                    // The confirming sender is returned, whether or not it was among the punch
                    // targets.
                    return from
                }
            }
        }
    }

    private fun trace(text: String) {
        if (CoreDebug.enabled) println("[cloud] $text")
    }
}

/**
 * Reads two bytes low byte first; the result is in 0..65535.
 */
fun ByteArray.u16le(at: Int): Int = u8(at) or (u8(at + 1) shl 8)

fun ByteArray.u32le(at: Int): UInt =
    u8(at).toUInt() or (u8(at + 1).toUInt() shl 8) or (u8(at + 2).toUInt() shl 16) or (u8(at + 3).toUInt() shl 24)

fun ByteArray.cString(at: Int, size: Int): String? {
    if (at < 0 || size <= 0 || at + size > this.size) return null
    var i = at
    // Stops at the first zero byte. If there is none, all size bytes are decoded.
    while (i < at + size && this[i] != 0.toByte()) i++
    return decodeToString(at, i)
}

fun ByteArray.put(v: Int, at: Int) {
    // Only the low 16 bits are written, low byte first: 0x1234 gives 0x34, 0x12.
    this[at] = (v and 0xFF).toByte()
    this[at + 1] = ((v shr 8) and 0xFF).toByte()
}

fun ByteArray.put(v: UInt, at: Int) {
    for (i in 0 until 4) this[at + i] = ((v shr (8 * i)) and 0xFFu).toByte()
}

fun ByteArray.put(s: String, at: Int) {
    s.encodeToByteArray().copyInto(this, at)
}
