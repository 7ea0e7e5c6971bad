// A plain stand-in for the Xiongmai cloud (dispatcher, status server, connect broker and the device end of the
// UDP tunnel) that lets the app's cloud code (XMCloud, XMCloudLink) run in tests and the start; not the real cloud.
// The DVRIP bytes of each tunnel are carried to a DVRIP device stand-in over TCP on 127.0.0.1.
package com.melvinor.watchpost.stubs

import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One UDP socket on 127.0.0.1 answers the dispatcher question (0x05f4), the status question (0xb000), the
 * outer-address question (1000) and the connect request (1004); point the app's dispatcher host, dispatcher port
 * and status port all at [port]. Each connect request opens a tunnel with a UDP socket of its own (the device's
 * end): it punches (2000/2001), carries the XMIP data (2003, acknowledged and resent), answers keepalives (2002)
 * and ends on a bye (2004), while a TCP connection to the serial's DVRIP stand-in carries the bytes.
 *
 * [devices] maps each cloud serial that is online to the TCP port of its DVRIP stand-in on 127.0.0.1; any other
 * serial is reported offline.
 */
class XMCloudStandIn(private val devices: Map<String, Int>, port: Int = 0) : AutoCloseable {

    private val socket = DatagramSocket(InetSocketAddress(LOOPBACK, port))

    /** The bound port of the dispatcher, status and connect socket. */
    val port: Int = socket.localPort

    @Volatile
    private var closed = false
    private val tunnels = ConcurrentHashMap<InetSocketAddress, Tunnel>()
    private val tunnelIDs = AtomicInteger(0)

    init {
        thread("xmcloud-server") {
            while (!closed) {
                val (data, from) = receive(socket) ?: continue
                runCatching { answer(data, from) }
            }
        }
    }

    override fun close() {
        closed = true
        socket.close()
        for (tunnel in tunnels.values) tunnel.end()
        tunnels.clear()
    }

    private fun answer(d: ByteArray, from: InetSocketAddress) {
        if (d.size < 4 || d[1] != 0x20.toByte()) return
        when (d.u16(2)) {
            0x05f4 -> {
                // The dispatcher names the server that serves the phone: this one.
                val r = header(0x05f5, 0x14, 104)
                r.text(LOOPBACK, 4, 24)
                r.put16(port, 28)
                send(socket, r, from)
            }
            0xb000 -> if (d[0] == 0x15.toByte()) {
                val serials = (d.cText(4, d.size - 4) ?: "").split(',').filter { it.isNotEmpty() }
                for (serial in serials) {
                    val r = header(0xb001, 0x15, 132)
                    val online = serial in devices
                    r.put32(if (online) 1 else 0, 4)
                    r.text(serial, 8, 100)
                    if (online) {
                        r.text(LOOPBACK, 108, 20)
                        r.put16(port, 128)
                    }
                    send(socket, r, from)
                }
            }
            1000 -> {
                // The outer address is the one this datagram came from.
                val r = header(1001, 0x12, 24)
                r.text(from.address.hostAddress, 4, 16)
                r.put16(from.port, 20)
                send(socket, r, from)
            }
            1004 -> connect(d, from)
        }
    }

    /** A connect request: the tunnel for this sender is opened once; its peer information is sent each time. */
    private fun connect(d: ByteArray, from: InetSocketAddress) {
        if (d.size < 328) return
        val serial = d.cText(108, 100) ?: return
        val tcpPort = devices[serial] ?: return
        val requester = d.cText(8, 100) ?: ""
        // A new request from the same address (another connection of the phone) replaces the old tunnel.
        tunnels[from]?.takeIf { it.client != requester || it.serial != serial }?.end()
        val tunnel = tunnels.computeIfAbsent(from) { Tunnel(tunnelIDs.incrementAndGet(), serial, tcpPort, from, requester) }
        val r = header(1004, 0x12, 364)
        r.put32(tunnel.id, 4)
        r.text(tunnel.client, 8, 100)
        r.text(serial, 108, 100)
        r.text(LOOPBACK, 208, 16)
        r.put16(tunnel.localPort, 224)
        r.put16(tunnel.localPort, 226)
        send(socket, r, from)
    }

    /** The device's end of one tunnel: punching, then XMIP both ways, the bytes carried over TCP. */
    private inner class Tunnel(
        val id: Int,
        val serial: String,
        private val tcpPort: Int,
        private val phone: InetSocketAddress,
        val client: String,
    ) {
        private val udp = DatagramSocket(InetSocketAddress(LOOPBACK, 0))
        val localPort: Int = udp.localPort

        private val lock = Object()
        private var ended = false
        private var confirmed = false
        private var lastPunch = 0L
        private var tcp: Socket? = null
        private var tcpOut: OutputStream? = null
        private var tcpDone = false

        // Incoming order.
        private var nextIn = 0L
        private val early = HashMap<Long, ByteArray>()

        // Outgoing: queued datagrams, the ones in flight by sequence with their send time.
        private var nextOut = 0L
        private var acked = 0L
        private val queue = ArrayDeque<Pair<Long, ByteArray>>()
        private val inFlight = HashMap<Long, Pair<ByteArray, Long>>()

        init {
            thread("xmcloud-tunnel-$id") { pump() }
        }

        private fun pump() {
            while (!ended && !closed) {
                val incoming = receive(udp)
                synchronized(lock) {
                    if (incoming != null && incoming.second == phone) handle(incoming.first)
                    tick(System.currentTimeMillis())
                }
            }
            end()
        }

        private fun handle(d: ByteArray) {
            if (d.size < 4 || d[1] != 0x20.toByte()) return
            when (d.u16(2)) {
                2000 -> if (d.size >= 112) {
                    // A punch from the phone: answer its round.
                    val r = header(2001, 0x12, 112)
                    r.put32(id, 4)
                    r.text(serial, 8, 100)
                    r.put16(d.u16(108), 108)
                    send(udp, r, phone)
                }
                2001 -> confirmed = true
                2002 -> if (d.size >= 6) send(udp, header(2002, 0x12, 8).also { it.put16(d.u16(4), 4) }, phone)
                2003 -> {
                    confirmed = true
                    data(d)
                }
                2004 -> end()
            }
        }

        private fun data(d: ByteArray) {
            if (d.size < 24 || String(d, 12, 4, Charsets.US_ASCII) != "XMIP") return
            val flags = d[21].toInt() and 0xFF
            val sequence = d.u32(16)
            if (flags and 2 != 0) {
                val delivered = java.io.ByteArrayOutputStream()
                if (sequence == nextIn) {
                    delivered.write(d, 24, d.size - 24)
                    nextIn++
                    while (true) {
                        delivered.write(early.remove(nextIn) ?: break)
                        nextIn++
                    }
                } else if (sequence > nextIn && early.size < 256) {
                    early[sequence] = d.copyOfRange(24, d.size)
                }
                send(udp, xmip(ack = nextIn), phone)
                if (delivered.size() > 0) toDevice(delivered.toByteArray())
            } else if (flags and 1 != 0) {
                val next = sequence + (d[20].toInt() and 0xFF)
                if (next <= acked || next > nextOut) return
                for (s in acked until next) inFlight.remove(s)
                acked = next
            }
        }

        /** Bytes for the DVRIP stand-in; the TCP connection is opened by the first of them. */
        private fun toDevice(bytes: ByteArray) {
            val out = tcpOut ?: try {
                val s = Socket(LOOPBACK, tcpPort)
                tcp = s
                s.getOutputStream().also { o ->
                    tcpOut = o
                    val input = s.getInputStream()
                    thread("xmcloud-tcp-$id") { fromDevice(input) }
                }
            } catch (_: Exception) {
                end(); return
            }
            try {
                out.write(bytes); out.flush()
            } catch (_: Exception) {
                synchronized(lock) { tcpDone = true }
            }
        }

        /** What the DVRIP stand-in sends goes out as XMIP messages of up to [PIECE] bytes a datagram. */
        private fun fromDevice(input: InputStream) {
            val buffer = ByteArray(16_384)
            while (true) {
                val n = try { input.read(buffer) } catch (_: Exception) { -1 }
                if (n < 0) break
                synchronized(lock) {
                    val pieces = maxOf(1, (n + PIECE - 1) / PIECE)
                    for (i in 0 until pieces) {
                        val body = buffer.copyOfRange(i * PIECE, minOf(n, (i + 1) * PIECE))
                        queue.addLast(nextOut to xmip(nextOut, i == 0, i == pieces - 1, body))
                        nextOut++
                    }
                    tick(System.currentTimeMillis())
                }
            }
            synchronized(lock) { tcpDone = true }
        }

        /** Punches until the phone confirms, sends what the window allows, resends what is overdue. */
        private fun tick(now: Long) {
            if (ended) return
            if (!confirmed && now - lastPunch >= 300) {
                val r = header(2000, 0x12, 112)
                r.put32(id, 4)
                r.text(serial, 8, 100)
                send(udp, r, phone)
                lastPunch = now
            }
            for ((sequence, pair) in inFlight.entries.sortedBy { it.key }.map { it.key to it.value }) {
                if (now - pair.second >= RESEND_MILLIS) {
                    send(udp, pair.first, phone)
                    inFlight[sequence] = pair.first to now
                }
            }
            while (queue.isNotEmpty() && inFlight.size < WINDOW) {
                val (sequence, datagram) = queue.removeFirst()
                send(udp, datagram, phone)
                inFlight[sequence] = datagram to now
            }
            // The device closed its connection and everything it sent has arrived: the tunnel says goodbye.
            if (tcpDone && queue.isEmpty() && inFlight.isEmpty()) {
                send(udp, header(2004, 0x12, 4), phone)
                end()
            }
        }

        fun end() {
            synchronized(lock) {
                if (ended) return
                ended = true
            }
            udp.close()
            runCatching { tcp?.close() }
            tunnels.remove(phone, this)
        }
    }

    private companion object {
        const val LOOPBACK = "127.0.0.1"
        const val PIECE = 1268
        const val WINDOW = 16
        const val RESEND_MILLIS = 400L

        fun thread(name: String, body: () -> Unit) =
            Thread(body, name).apply { isDaemon = true; start() }

        fun receive(socket: DatagramSocket): Pair<ByteArray, InetSocketAddress>? {
            val packet = DatagramPacket(ByteArray(65_536), 65_536)
            return try {
                socket.soTimeout = 100
                socket.receive(packet)
                packet.data.copyOf(packet.length) to InetSocketAddress(packet.address, packet.port)
            } catch (_: SocketTimeoutException) {
                null
            } catch (_: Exception) {
                // A closed socket: slow the loop down until its owner sees the close.
                Thread.sleep(10); null
            }
        }

        fun send(socket: DatagramSocket, data: ByteArray, to: InetSocketAddress) {
            runCatching { socket.send(DatagramPacket(data, data.size, to)) }
        }

        fun header(number: Int, mark: Int, size: Int): ByteArray =
            ByteArray(size).also { it[0] = mark.toByte(); it[1] = 0x20; it.put16(number, 2) }

        /** An XMIP data datagram, or (with [ack]) the acknowledgement of everything below [ack]. */
        fun xmip(sequence: Long = 0, first: Boolean = false, last: Boolean = false, body: ByteArray = ByteArray(0), ack: Long? = null): ByteArray {
            val d = header(2003, 0x12, 24)
            "XMIP".toByteArray(Charsets.US_ASCII).copyInto(d, 12)
            if (ack != null) {
                val count = minOf(ack, 16L)
                d.put16(12, 6)
                d.put32(ack - count, 16)
                d[20] = count.toByte()
                d[21] = 1
                return d
            }
            d.put16(body.size + 12, 6)
            d.put32(sequence, 16)
            d[20] = 1
            d[21] = (2 or (if (first) 4 else 0) or (if (last) 8 else 0)).toByte()
            return d + body
        }

        fun ByteArray.u16(at: Int): Int = (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8)

        fun ByteArray.u32(at: Int): Long = u16(at).toLong() or (u16(at + 2).toLong() shl 16)

        fun ByteArray.put16(v: Int, at: Int) {
            this[at] = v.toByte(); this[at + 1] = (v shr 8).toByte()
        }

        fun ByteArray.put32(v: Number, at: Int) {
            val x = v.toLong()
            for (i in 0 until 4) this[at + i] = (x shr (8 * i)).toByte()
        }

        /** Text in a zero-padded field of [size] bytes (cut to leave room for the terminating zero). */
        fun ByteArray.text(s: String, at: Int, size: Int) {
            val b = s.toByteArray(Charsets.UTF_8)
            b.copyInto(this, at, 0, minOf(b.size, size - 1))
        }

        /** Zero-terminated text within [size] bytes from [at], or null when the field lies outside. */
        fun ByteArray.cText(at: Int, size: Int): String? {
            if (at < 0 || size <= 0 || at + size > this.size) return null
            var end = at
            while (end < at + size && this[end] != 0.toByte()) end++
            return String(this, at, end - at, Charsets.UTF_8)
        }
    }
}
