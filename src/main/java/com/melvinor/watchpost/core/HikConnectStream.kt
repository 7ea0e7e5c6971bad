/*
 * Receives a live or recorded video stream from a camera through cloud P2P servers and direct UDP,
 * and hands each media payload to a Flow. open creates the socket, runs Run.loop on platformIO and
 * always calls Run.shutdown and closes the socket afterwards. Run first sends setup messages to
 * the servers until they reply with device addresses. It then punches those addresses until the
 * device answers, and sends the play request both directly and relayed. After that, the device
 * opens SRT-style connections through handshake packets. Data packets on each Link are put back in
 * order, acknowledged, and re-requested or skipped when lost.
 */
package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow

/** A live picture: the video bytes as they arrive, and a way to stop. */
object HikConnectStream {

    /**
     * Opens a session and emits the received media payloads as they arrive.
     *
     * Cancelling the collector ends the reception; the session is shut down and the socket
     * closed in any case, also when the reception fails.
     */
    fun open(
        request: HikConnectRequest,
        control: HikConnectControl? = null,
        log: ((String) -> Unit)? = null,
    ): Flow<ByteArray> = channelFlow<ByteArray> {
        // With no socket the flow fails at once with NoAnswer; no Run exists yet, so nothing needs
        // shutting down.
        val socket = CloudSocket.open() ?: throw HikConnectError.NoAnswer
        // Without a caller log, lines are printed only while CoreDebug.enabled is set.
        val run = Run(
            request, socket, log ?: { if (CoreDebug.enabled) println("[hik-cloud] $it") }, control,
        )
        // The failure, including cancellation, is kept so that the cleanup in finally runs before
        // it is rethrown below.
        var caught: Throwable? = null
        try {
            // The loop blocks on socket receives, so it runs on platformIO. stopped reads isActive
            // of the enclosing coroutine, so cancelling the collector ends the loop. trySend never
            // suspends: the buffer operator below fuses into this channel with DROP_OLDEST, so
            // when 4096 payloads are waiting the oldest one is dropped.
            withContext(platformIO) {
                run.loop(
                    stopped = { !isActive },
                    deliver = { payload -> trySend(payload) },
                )
            }
        } catch (error: Throwable) {
            caught = error
        } finally {
            // NonCancellable lets the teardown and close packets go out even when the flow was
            // cancelled.
            withContext(NonCancellable + platformIO) {
                run.shutdown()
                socket.close()
            }
        }
        // The original error reaches the collector only after shutdown has finished.
        caught?.let { throw it }
    }.buffer(4096, BufferOverflow.DROP_OLDEST)

    /** One SRT connection opened by the device. */
    class Link(
        var address: CloudAddress,
        val peer: UInt,
        val cookie: UInt,
        var sendNext: UInt = 0u,
    ) {
        // Counts heartbeats built for this link; its low 26 bits go into the second header word.
        var sent = 0u
        // Set when a payload starting with 0x807F arrives; the loop sends heartbeats over the
        // first link marked this way.
        var control = false
        // Set once any other payload passes. When the device closes the connection, only a media
        // link flushes its held packets and ends the session.
        var media = false
        // Next sequence number expected from the device, masked to 31 bits; null until the first
        // data packet.
        var next: UInt? = null
        // Value of next sent in the last acknowledgement. The loop acknowledges again only when
        // next has moved.
        var acked: UInt? = null
        // Highest sequence seen so far. A jump of more than one above it triggers an immediate
        // resend request.
        var top: UInt? = null
        // Every acknowledgement carries its own number.
        var ackNumber = 1u
        // Packets received after a gap, keyed by sequence number. inOrder skips the gap once more
        // than 4096 are held.
        val waiting = HashMap<UInt, ByteArray>()
        // Time at which the current gap opened or last made progress; askAgain compares it with
        // patience.
        var gapSince = Double.NEGATIVE_INFINITY
        // Time of the last resend request; askAgain repeats the request after 0.4 seconds.
        var asked = Double.NEGATIVE_INFINITY
    }

    /** State of one streaming session. */
    class Run(
        internal val request: HikConnectRequest,
        internal val socket: CloudSocket,
        private val log: (String) -> Unit,
        private val control: HikConnectControl?,
    ) {
        /**
         * All times in Run are seconds on this monotonic mark, so changes to the wall clock do not
         * affect timeouts.
         */
        private val mark = TimeSource.Monotonic.markNow()

        /**
         * Elapsed time as seconds with microsecond resolution.
         */
        private fun now(): Double = mark.elapsedNow().inWholeMicroseconds / 1e6

        /**
         * Microsecond timestamp for packet headers. toLong().toUInt() keeps the low 32 bits, so
         * the value wraps after 2^32 µs, about 71.6 minutes.
         */
        private val clock: UInt get() = ((now() - started) * 1e6).toLong().toUInt()

        /**
         * Prefixes each log line with the elapsed seconds, padded to six columns.
         */
        private fun note(text: String) =
            log("${fixed(now() - started, 2).padStart(6)}  $text")

        /**
         * Random in [2^28, 2^31). handshake counts link ids down from it, so ids stay far above
         * zero.
         */
        private val sourceID = Random.nextLong(268435456, 1L shl 31).toUInt()
        /**
         * Counts resend requests. Together with recovered and lost, it is reported when the loop
         * ends.
         */
        private var requests = 0
        internal var recovered = 0
        internal var lost = 0

        /**
         * Replaced by every setup message; punch, play, heartbeat and command messages echo the
         * current value.
         */
        internal var sessionKey = ""
        /**
         * Random nonzero 32-bit number, sent in setup attribute 0x8C and in the expand list of
         * play and command messages.
         */
        private val clientID = Random.nextLong(1, 1L shl 32).toUInt()
        /**
         * One counter shared by all V3 messages. The pre-increment makes the first number 1.
         */
        private var sequence = 0u
        private fun nextSequence(): UInt = ++sequence
        /**
         * Address of the first candidate that punched back; null keeps the loop in the setup and
         * punch phase.
         */
        private var peer: CloudAddress? = null
        /**
         * Device addresses reported by the servers, without duplicates, in the order first seen.
         */
        private val candidates = mutableListOf<CloudAddress>()
        /**
         * Set by an end marker or by the device closing a media link; the loop stops on its next
         * pass.
         */
        private var ended = false
        /**
         * Media payloads delivered. The loop compares it before and after handle to spot the first
         * media packet.
         */
        private var packets = 0
        private var started = 0.0
        /**
         * Last time a datagram came from the peer or a candidate; used for the 10-second silence
         * check.
         */
        private var heard = 0.0
        /**
         * Time the play request went out. It starts the no-picture timeout and lets shutdown send
         * a teardown.
         */
        private var playSent: Double? = null
        /**
         * Time the device's play reply carried code zero; it shortens the no-picture timeout to 8
         * seconds and turns on the stream number in heartbeats.
         */
        internal var accepted: Double? = null

        /**
         * Keyed by the id this side gave the connection. Insertion order makes find return the
         * earliest matching link.
         */
        private val links = LinkedHashMap<UInt, Link>()

        // Client version, switched when the P2P server refuses it.
        private val picker = HikConnectVersionPicker(request.version)
        /**
         * Forces an immediate setup on the next loop pass after a version switch.
         */
        private var resend = false
        private val version get() = picker.current
        /**
         * Time of the last version switch. Further refusals within 0.5 seconds do not switch
         * again.
         */
        private var switched = Double.NEGATIVE_INFINITY
        /**
         * Makes the accepted callback fire only for the first setup reply without an error code.
         */
        private var setupAccepted = false

        /** Seconds a gap may stay open before it is skipped. */
        private val patience: Double get() = if (request.window == null) 0.8 else 2.0

        /** Business type in the setup and play requests. */
        internal val busType: Int get() = if (request.window == null) 1 else if (request.download) 4 else 2

        /**
         * Uses the device's own server list and falls back to the server key's list when that is
         * empty.
         */
        private val servers
            get() = request.device.servers.ifEmpty { request.serverKey.servers }

        /**
         * Unkeyed mask for punch and heartbeat messages; serverMask differs only in its first flag
         * and goes with key-encoded messages.
         */
        private val plainMask get() =
            HikConnectMessage.Mask(false, request.serverKey.saltVersion, request.serverKey.saltIndex)

        private val serverMask get() =
            HikConnectMessage.Mask(true, request.serverKey.saltVersion, request.serverKey.saltIndex)

        /**
         * Builds Base64(serial) + channel + the digits of the current device-zone time + a random
         * number. nextInt(10000, 100000) always gives five digits, so the key's tail has a fixed
         * length.
         */
        private fun newSessionKey(): String {
            val serialPart = Base64.encode(request.device.serial.encodeToByteArray())
            val time = DeviceTimeZone.string(nowSeconds().toLong(), -PlatformClock.utcOffset() / 60)
                .filter(Char::isDigit)
            val randomPart = Random.nextInt(10000, 100_000)
            return "$serialPart${request.channel}$time$randomPart"
        }

        /**
         * Replaces sessionKey as a side effect, so later punch and play messages carry the key of
         * the last setup sent.
         */
        private fun setupMessage(): ByteArray {
            sessionKey = newSessionKey()
            return HikConnectMessage(
                op = HikConnectMessage.Op.setup,
                mask = serverMask,
                attributes = listOf(
                    HikConnectMessage.Attribute(5, sessionKey),
                    HikConnectMessage.Attribute(6, request.userID),
                    HikConnectMessage.Attribute(0, request.device.serial),
                    HikConnectMessage.Attribute.bytes(0x04, 3),
                    HikConnectMessage.Attribute(
                        255,
                        HikConnectMessage.encode(
                            listOf(
                                HikConnectMessage.Attribute.bytes(0x71, busType),
                                HikConnectMessage.Attribute.bytes(0x72, 3),
                                HikConnectMessage.Attribute.bytes(0x75, 1),
                                HikConnectMessage.Attribute.bytes(0x7F, 10),
                                HikConnectMessage.Attribute(0x74, "0.0.0.0:${socket.localPort}"),
                                HikConnectMessage.Attribute(0x8C, clientID.bigEndianBytes()),
                            ),
                            longData = false,
                        ),
                    ),
                ),
                version = version,
            ).encoded(request.serverKey.key)
        }

        /**
         * op is either punch or punchReply; the message is encoded without a key.
         */
        private fun punchMessage(op: Int): ByteArray =
            HikConnectMessage(
                op,
                sequence = nextSequence(),
                mask = plainMask,
                attributes = listOf(
                    HikConnectMessage.Attribute(5, sessionKey),
                    HikConnectMessage.Attribute.bytes(0x71, 1),
                    HikConnectMessage.Attribute.bytes(0x82, 0, 0, 0, 0),
                ),
                version = version,
            ).encoded()

        /**
         * A missing window means today from midnight until now. A time string "D HH:MM:SS" gives
         * the interval DT00:00:00 to DTHH:MM:SS.
         */
        private fun playMessage(): ByteArray {
            val interval = request.window ?: run {
                val today = DeviceTimeZone.string(nowSeconds().toLong(), -PlatformClock.utcOffset() / 60)
                val datePart = today.substringBefore(' ')
                "${datePart}T00:00:00" to "${datePart}T${today.substringAfter(' ')}"
            }
            // The inner mask has a fourth flag and an expand list, and the message is encoded with
            // the link key rather than the server key.
            return HikConnectMessage(
                op = HikConnectMessage.Op.play,
                sequence = nextSequence(),
                mask = HikConnectMessage.Mask(true, request.serverKey.saltVersion, request.serverKey.saltIndex, true),
                expand = listOf(
                    HikConnectMessage.Attribute(0, request.device.keyVersion.bigEndianBytes16()),
                    HikConnectMessage.Attribute(1, request.userID),
                    HikConnectMessage.Attribute(2, clientID.bigEndianBytes()),
                    HikConnectMessage.Attribute(3, request.channel.bigEndianBytes16()),
                ),
                attributes = listOf(
                    HikConnectMessage.Attribute.bytes(0x76, busType),
                    HikConnectMessage.Attribute(5, sessionKey),
                    HikConnectMessage.Attribute.bytes(0x78, if (request.sub) 2 else 1),
                    HikConnectMessage.Attribute(0x77, request.channel.bigEndianBytes16()),
                    HikConnectMessage.Attribute(0x7e, 1u.bigEndianBytes()),
                    HikConnectMessage.Attribute(0x7d, 180u.bigEndianBytes()),
                    HikConnectMessage.Attribute(0x7a, interval.first),
                    HikConnectMessage.Attribute(0x7b, interval.second),
                    HikConnectMessage.Attribute(0x83, request.device.serial),
                    HikConnectMessage.Attribute(0xb2, newUUID().lowercase()),
                    HikConnectMessage.Attribute(0xb3, (nowSeconds() * 1000.0).toLong().toString()),
                ),
                version = version,
            ).encoded(linkKey)
        }

        /**
         * Does nothing for an unknown id; otherwise it sends to the link's latest address.
         */
        private fun heartbeat(id: UInt) = links[id]?.let { socket.send(heartbeat(it), it.address) }

        /** Keep-alive for the device, wrapped in a data packet header of the given connection. */
        internal fun heartbeat(link: Link): ByteArray {
            // Attributes in order: session key, 0x71, the optional stream number, then 0x82.
            val attributes = buildList {
                add(HikConnectMessage.Attribute(5, sessionKey))
                add(HikConnectMessage.Attribute.bytes(0x71, 1))
                // The stream number is known once the device has accepted the play request.
                if (accepted != null) {
                    add(HikConnectMessage.Attribute(0x84, streamSession.bigEndianBytes()))
                }
                // 0x82 is 1 once the play request has been accepted, and 0 before.
                add(HikConnectMessage.Attribute(0x82, (if (accepted != null) 1u else 0u).bigEndianBytes()))
            }
            val inner = HikConnectMessage(
                op = HikConnectMessage.Op.punch,
                sequence = nextSequence(),
                mask = plainMask,
                attributes = attributes,
                version = version,
            ).encoded()
            // Incremented first, so the first heartbeat on a link carries 1.
            link.sent += 1u
            val header = ByteArray(28)
            // Header words are: send sequence with the top bit clear, marking a data packet just
            // as handle reads them; the low 26 bits of sent with the top two bits set; clock; and
            // the device's id. The payload then starts with 0x807F, which is the same marker pass
            // uses to flag control links.
            header.putBE32(link.sendNext and 0x7fff_ffffu, 0)
            header.putBE32((link.sent and 0x3ff_ffffu) or 0xc000_0000u, 4)
            header.putBE32(clock, 8)
            header.putBE32(link.peer, 12)
            header.putBE16(0x807f, 16)
            // The send sequence wraps within 31 bits, e.g. 0x7fffffff + 1 gives 0.
            link.sendNext = (link.sendNext + 1u) and 0x7fff_ffffu
            return header + inner
        }

        /**
         * Stays 1 unless the accepted play reply carries a four-byte attribute 132.
         */
        internal var streamSession = 1u

        /** Send a control command: the inner message is encoded with the link key, the envelope with the server key. */
        private fun send(command: HikConnectControl.Command) {
            // Inner command carries the session key, the command's attributes and the stream
            // number, in that order.
            val inner = HikConnectMessage(
                op = command.op,
                sequence = nextSequence(),
                mask = HikConnectMessage.Mask(true, request.serverKey.saltVersion, request.serverKey.saltIndex, true),
                expand = listOf(
                    HikConnectMessage.Attribute(0, request.device.keyVersion.bigEndianBytes16()),
                    HikConnectMessage.Attribute(1, request.userID),
                    HikConnectMessage.Attribute(2, clientID.bigEndianBytes()),
                    HikConnectMessage.Attribute(3, request.channel.bigEndianBytes16()),
                ),
                attributes = listOf(
                    HikConnectMessage.Attribute(5, sessionKey),
                ) + command.attributes + listOf(
                    HikConnectMessage.Attribute(0x84, streamSession.bigEndianBytes()),
                ),
                version = version,
            ).encoded(linkKey)
            // The relay envelope names the device by serial and carries the inner message in
            // attribute 7.
            val envelope = HikConnectMessage(
                HikConnectMessage.Op.relay, sequence = nextSequence(), mask = serverMask,
                attributes = listOf(
                    HikConnectMessage.Attribute(0, request.device.serial),
                    HikConnectMessage.Attribute(7, inner),
                ),
                version = version,
            ).encoded(request.serverKey.key)
            // Commands go only through the servers, never straight to the peer.
            servers.forEach { socket.send(envelope, it) }
            if (CoreDebug.enabled) note("command ${command.op.toString(16).padStart(4, '0')} sent")
        }

        /**
         * UTF-8 bytes of the device's link key, cut to 32. loop refuses to start unless exactly 32
         * remain.
         */
        private val linkKey: ByteArray get() = request.device.linkKey
            .encodeToByteArray().let { it.copyOf(minOf(32, it.size)) }

        /**
         * Builds a fresh play message, so the relayed copy has its own sequence number, UUID and
         * timestamp.
         */
        private fun relayedPlay(): ByteArray =
            HikConnectMessage(
                HikConnectMessage.Op.relay,
                sequence = nextSequence(),
                mask = serverMask,
                attributes = listOf(
                    HikConnectMessage.Attribute(0, request.device.serial),
                    HikConnectMessage.Attribute(7, playMessage()),
                ),
                version = version,
            ).encoded(request.serverKey.key)

        /** Reception run: setup, punching, packets, heartbeats. */
        fun loop(stopped: () -> Boolean, deliver: (ByteArray) -> Unit) {
            // Preconditions: at least one server and a 32-byte link key; otherwise the stream
            // fails as Offline before sending anything.
            if (servers.isEmpty() || linkKey.size != 32) throw HikConnectError.Offline

            // Built before the first send and also sets sessionKey.
            var setup = setupMessage()
            var lastKeepAlive = now()
            var lastHeartbeat = now()
            // Negative infinity makes the first check of each timer fire on the first pass.
            var lastAck = Double.NEGATIVE_INFINITY
            var lastSetup = Double.NEGATIVE_INFINITY
            var lastPunch = Double.NEGATIVE_INFINITY
            var firstBytes: Double? = null
            // Starts the silence clock at loop start.
            heard = now()
            fun anyStarted() = firstBytes != null

            note("P2P setup → ${servers.joinToString()}, local port ${socket.localPort}")
            try {
                // Each pass waits at most for one receive, so all timers are checked roughly every
                // 10 ms.
                while (!stopped() && !ended) {
                    // A refusal recorded by v3 while handling a play reply ends the stream at the
                    // start of the next pass.
                    refusal?.let { throw it }
                    val current = now()
                    if (peer == null) {
                        // After 30 seconds without a peer: Offline if the servers never named an
                        // address, Unreachable if they did but no punch came back.
                        if (current - started > 30) {
                            throw if (candidates.isEmpty()) HikConnectError.Offline else HikConnectError.Unreachable
                        }
                        // Setup is repeated every 4 seconds, or immediately after a version
                        // switch. Every repeat after the first carries a new session key.
                        if (resend || current - lastSetup > 4) {
                            resend = false
                            // Every repeat gets a new session key.
                            if (lastSetup != Double.NEGATIVE_INFINITY) {
                                setup = setupMessage()
                            }
                            servers.forEach { socket.send(setup, it) }
                            lastSetup = current
                        }
                        // Every 200 ms one probe, with a single sequence number, goes to all known
                        // candidates.
                        if (candidates.isNotEmpty() && current - lastPunch > 0.2) {
                            val probe = punchMessage(HikConnectMessage.Op.punch)
                            candidates.forEach { socket.send(probe, it) }
                            lastPunch = current
                        }
                    } else {
                        // Before the first media packet: 20 seconds after the play request without
                        // acceptance, or 8 seconds after acceptance. For example, acceptance at 3
                        // s fails the stream at 11 s if no picture came.
                        if (!anyStarted()) {
                            playSent?.let {
                                val since = accepted ?: it
                                if (current - since > if (accepted == null) 20 else 8) {
                                    // The play request got no pictures in time.
                                    throw HikConnectError.NoStream
                                }
                            }
                        }
                    }
                    // Acknowledgements and resend requests at most every 10 ms.
                    if (peer != null && current - lastAck > 0.01) {
                        // Acknowledge the next expected packet of each connection.
                        for ((id, link) in links.entries.toList()) {
                            // Links without data yet are skipped. A link whose next has not moved
                            // is not acknowledged again.
                            val packet = link.next ?: continue
                            if (packet != link.acked) {
                                socket.send(ack(id, packet), link.address)
                            }
                        }
                        // Each link's gaps are re-requested or skipped here, at most every 10 ms.
                        for (id in links.keys.toList()) askAgain(id, current, deliver)
                        lastAck = current
                    }
                    // Once a second every link gets a 16-byte 0x8001 packet carrying clock and the
                    // device's id.
                    if (peer != null && current - lastKeepAlive > 1.0) {
                        for (link in links.values) {
                            val message = ByteArray(16)
                            message.putBE16(0x8001, 0)
                            message.putBE32(clock, 8)
                            message.putBE32(link.peer, 12)
                            socket.send(message, link.address)
                        }
                        lastKeepAlive = current
                    }
                    // lastHeartbeat moves only when a control link exists, so the first heartbeat
                    // goes out as soon as one appears.
                    if (current - lastHeartbeat > 2) {
                        // Heartbeat over the connection that carries control packets.
                        links.entries.find { it.value.control }?.let { (id, _) ->
                            heartbeat(id)
                            lastHeartbeat = current
                        }
                    }
                    // Runs only after media has flowed; before that the play timeouts above apply.
                    if (anyStarted() && current - heard > 10) {
                        // Nothing heard from the device for 10 seconds after the stream started.
                        throw HikConnectError.NoStream
                    }
                    // Control commands are sent only once media flows.
                    if (firstBytes != null) control?.take()?.let(::send)
                    // A null result skips handling and starts the next pass.
                    val received = socket.receive(10) ?: continue
                    val origin = received.second
                    // Only the peer or a candidate counts as heard, so other senders do not keep
                    // the stream alive.
                    if (origin == peer || origin in candidates) heard = current
                    // A rise in packets during handle means media arrived, which is how the first
                    // media packet is found.
                    val before = packets
                    handle(received.first, origin, deliver)
                    if (firstBytes == null && packets > before) {
                        firstBytes = now()
                        note("first media packet")
                        // The playback rate applies only to recordings.
                        if (request.window != null && request.rate != 1) send(HikConnectControl.Command.rate(request.rate))
                    }
                }
            } finally {
                // Runs on every exit, including errors, but logs only if a gap was requested or
                // skipped.
                if (requests > 0 || lost > 0) {
                    note("lost packets: asked $requests times, $recovered came, $lost given up")
                }
            }
        }

        /**
         * Set from the device's play reply and thrown by loop.
         */
        private var refusal: HikConnectError? = null

        /** Dispatches one datagram: P2P server messages or SRT packets. */
        private fun handle(data: ByteArray, from: CloudAddress, deliver: (ByteArray) -> Unit) {
            // Shorter datagrams are ignored.
            if (data.size < 2) return
            // A top nibble of 14 (first byte 0xE0–0xEF) with at least 12 bytes is a V3 message
            // from the servers or device. It is decoded with the server key and dropped if
            // decoding returns null.
            if (data.u8(0) shr 4 == 14 && data.size >= 12) {
                v3(HikConnectMessage.of(data, request.serverKey.key) ?: return, from)
                return
            }
            // All SRT-style packets need a 16-byte header.
            if (data.size < 16) return
            // With the top bit set the packet is control, and its first 16 bits give the type.
            // Other types are ignored.
            if (data.u8(0) and 0x80 != 0) {
                when (data.be16(0)) {
                    0x8000 -> handshake(data, from)
                    // For a known link, answers with 0x8006, echoing the number in bytes 4–7.
                    0x8002 -> links[data.be32(12)]?.let {
                        val reply = ByteArray(20)
                        reply.putBE16(0x8006, 0)
                        reply.putBE32(data.be32(4), 4)
                        reply.putBE32(clock, 8)
                        reply.putBE32(it.peer, 12)
                        socket.send(reply, it.address)
                    }
                    // The id at offset 12 is the one this side gave the link.
                    0x8005 -> {
                        val id = data.be32(12)
                        if (CoreDebug.enabled) note("the device closed connection ${id.toString(16).padStart(8, '0')}")
                        links[id]?.let { link ->
                            // Deliver whatever is still waiting before the stream ends.
                            if (link.media) {
                                // Each skipGap call removes at least the nearest held packet, so
                                // this loop always ends.
                                while (link.waiting.isNotEmpty()) skipGap(link, deliver)
                                ended = true
                            }
                        }
                    }
                }
                return
            }
            // Data packets carry this side's link id at offset 12; unknown ids are dropped.
            val id = data.be32(12)
            val link = links[id] ?: return
            // Accepted from the link's address or any candidate. The address then follows the
            // sender, so later acks and requests reach it.
            if (from != link.address && from !in candidates) return
            link.address = from
            // The sequence is the low 31 bits of the first word; the media payload follows the
            // 16-byte header.
            inOrder(link, sequence = data.be32(0) and 0x7fff_ffffu, payload = data.copyOfRange(16, data.size), deliver)
        }

        private fun v3(message: HikConnectMessage, from: CloudAddress) {
            // The debug line shows each attribute's tag and length, plus its hex value when it has
            // at most 8 bytes.
            if (CoreDebug.enabled) note(
                "${message.op.toString(16).padStart(4, '0')} from $from " +
                    "mask ${message.mask.byte.toString(16).padStart(2, '0')}: " +
                    message.attributes.joinToString(" ") {
                        "${it.tag.toString(16).padStart(2, '0')}[${it.value.size}]" +
                            (if (it.value.size <= 8) "=${it.value.hex()}" else "")
                    },
            )
            when (message.op) {
                // A reply without attribute 7, or with one that does not decode under the link
                // key, is ignored.
                HikConnectMessage.Op.relayReply -> {
                    // The device's reply comes wrapped and is encoded with the link key.
                    val inner = message.first(7)?.let { HikConnectMessage.of(it, linkKey) } ?: return
                    if (CoreDebug.enabled) note(
                        "  inside: V3 ${inner.op.toString(16).padStart(4, '0')} " +
                            "mask ${inner.mask.byte.toString(16).padStart(2, '0')}: " +
                            inner.attributes.joinToString(" ") {
                                "${it.tag.toString(16).padStart(2, '0')}=${it.value.hex()}"
                            },
                    )
                    val code = inner.first(2)
                    // Only a play reply with a four-byte code in attribute 2 is judged. Code
                    // 0x101305 becomes NoRecording; any other nonzero code becomes DeviceRefused
                    // with the text of attribute 139; zero marks acceptance.
                    if (inner.op == HikConnectMessage.Op.playReply && code != null && code.size == 4) {
                        when {
                            code.be32(0) == 0x101305u -> refusal = HikConnectError.NoRecording
                            code.be32(0) != 0u -> refusal = HikConnectError.DeviceRefused(
                                code.be32(0),
                                (inner.first(139) ?: byteArrayOf()).decodeToString(),
                            )
                            // Only the first acceptance is recorded; later zero replies change
                            // nothing.
                            accepted == null -> {
                                accepted = now()
                                // Heartbeats and control commands carry this stream number.
                                inner.first(132)?.takeIf { it.size == 4 }?.let { streamSession = it.be32(0) }
                            }
                        }
                    }
                }
                // A nonzero four-byte code in attribute 2 is a refusal. Any other reply is read
                // for device addresses.
                HikConnectMessage.Op.setupReply, HikConnectMessage.Op.deviceReady -> {
                    val code = message.first(2)
                    if (code != null && code.size == 4 && code.be32(0) != 0u) {
                        note("the P2P server refused: 0x${code.be32(0).toString(16)}")
                        // A refused setup may be retried with another client version.
                        if (message.op == HikConnectMessage.Op.setupReply && now() - switched > 0.5) {
                            // A non-null result is logged as the new version. resend makes the
                            // next pass send a new setup, which reads version again. The early
                            // return ends handling of this refused reply.
                            picker.refused(code.be32(0).toInt())?.let {
                                switched = now()
                                resend = true
                                note("trying the version ${it.toString(16).padStart(4, '0')} of the client")
                                return
                            }
                        }
                    } else {
                        // Every reply without an error code is read for addresses, but the
                        // callback fires once.
                        if (!setupAccepted) {
                            // Report the client version the server accepted.
                            setupAccepted = true
                            request.accepted?.invoke(version)
                        }
                        // Attribute 3: the device's address as four bytes and a port.
                        val found = mutableListOf<CloudAddress>()
                        message.first(3)?.let { address ->
                            if (address.size == 6) found += CloudAddress(
                                "${address.u8(0)}.${address.u8(1)}.${address.u8(2)}.${address.u8(3)}",
                                (address.u8(4) shl 8) or address.u8(5),
                            )
                        }
                        // Attribute 255: nested attributes, where 0x74 holds host:port.
                        HikConnectMessage.decode(message.first(255) ?: byteArrayOf(), longData = false).forEach {
                            if (it.tag == 0x74) {
                                val parts = it.value.decodeToString().split(':')
                                if (parts.size == 2 && parts[1].toIntOrNull() in 0..0xffff) {
                                    found += CloudAddress(parts[0], parts[1].toInt())
                                }
                            }
                        }
                        // Only new addresses are added and logged, so repeated replies do not grow
                        // the list.
                        for (address in found) {
                            if (address !in candidates) {
                                candidates += address
                                note("the device is at $address")
                            }
                        }
                    }
                }
                // Candidates match by host only, so any port on a known host is accepted; the peer
                // must match exactly.
                HikConnectMessage.Op.punch, HikConnectMessage.Op.punchReply -> {
                    // Only a known candidate host or the current peer is answered.
                    if (candidates.all { it.host != from.host } && peer != from) return
                    // Each punch is answered with three copies of one punchReply probe.
                    if (message.op == HikConnectMessage.Op.punch) {
                        val probe = punchMessage(HikConnectMessage.Op.punchReply)
                        repeat(3) { socket.send(probe, from) }
                    }
                    // Only the first answer picks the peer. The play request is sent once directly
                    // and once through each server, and playSent starts the no-picture timeout.
                    if (peer != null) return
                    peer = from
                    note("direct path to the device at $from")
                    socket.send(playMessage(), from)
                    // The play request also goes through the servers.
                    val relayed = relayedPlay()
                    servers.forEach { socket.send(relayed, it) }
                    playSent = now()
                }
            }
        }

        private fun handshake(data: ByteArray, from: CloudAddress) {
            // The handshake must be at least 64 bytes and come from the peer or a candidate; &&
            // binds tighter than ||.
            if (data.size < 64 || from != peer && from !in candidates) return
            // Read from the device's packet: the word at 24, the phase at 36, and the device's own
            // id at 40.
            val cookie = data.be32(24)
            val phase = data.be32(36)
            val peerID = data.be32(40)
            // A known device id reuses its link, so repeated handshakes do not create new ones.
            var id = links.entries.find { it.value.peer == peerID }?.key
            if (phase == 1u) {
                if (id == null) {
                    // Ids count down from sourceID: the first link gets sourceID, the second
                    // sourceID−1. The link gets a random cookie, and the received word at 24
                    // becomes its sendNext.
                    id = sourceID - links.size.toUInt()
                    links[id] = Link(from, peerID, Random.nextLong(1, 1L shl 32).toUInt(), cookie)
                    if (from != peer) note("the device opens a connection from $from")
                }
                // Echoes the words at 24, 28 and 32 and bytes 48–63, puts phase 1 and the device's
                // id back, and adds this side's cookie at 44.
                val reply = ByteArray(64)
                reply.putBE16(0x8000, 0)
                reply.putBE32(clock, 8)
                reply.putBE32(peerID, 12)
                reply.putBE32(5u, 16)
                reply.putBE16(0x4a17, 22)
                reply.putBE32(cookie, 24)
                reply.putBE32(data.be32(28), 28)
                reply.putBE32(data.be32(32), 32)
                reply.putBE32(1u, 36)
                reply.putBE32(peerID, 40)
                reply.putBE32(links.getValue(id).cookie, 44)
                data.copyInto(reply, 48, 48, 64)
                socket.send(reply, from)
            } else if (phase == UInt.MAX_VALUE && id != null) {
                val reply = ByteArray(80)
                reply.putBE16(0x8000, 0)
                reply.putBE32(clock, 8)
                reply.putBE32(peerID, 12)
                reply.putBE32(5u, 16)
                reply.putBE16(1, 22)
                reply.putBE32(cookie, 24)
                reply.putBE32(1500u, 28)
                reply.putBE32(356u, 32)
                reply.putBE32(UInt.MAX_VALUE, 36)
                reply.putBE32(id, 40)
                reply.putBE32(links.getValue(id).cookie, 44)
                val address = from.host.split('.').mapNotNull { it.toIntOrNull()?.takeIf { v -> v in 0..255 } }
                if (address.size == 4) address.reversed().forEachIndexed { i, part -> reply[48 + i] = part.toByte() }
                reply.putBE16(2, 64)
                reply.putBE16(3, 66)
                reply.putBE32(0x10401u, 68)
                reply.putBE32(182u, 72)
                reply.putBE32(7_864_320u, 76)
                socket.send(reply, from)
                if (CoreDebug.enabled) note(
                    "SRT connection ${links.size}: device ${peerID.toString(16).padStart(8, '0')}, " +
                        "client ${id.toString(16).padStart(8, '0')}",
                )
            }
        }

        /**
         * Callers pass ids from links; an unknown id yields an empty array.
         */
        private fun ack(id: UInt, next: UInt): ByteArray {
            val link = links[id] ?: return ByteArray(0)
            // 44 bytes: type 0x8002, this link's ack number, clock, the device's id, the next
            // expected sequence, then fixed fields.
            val message = ByteArray(44)
            message.putBE16(0x8002, 0)
            message.putBE32(link.ackNumber, 4)
            message.putBE32(clock, 8)
            message.putBE32(link.peer, 12)
            message.putBE32(next, 16)
            message.putBE32(100_000u, 20)
            message.putBE32(50_000u, 24)
            message.putBE32(354u, 28)
            message.putBE32(1u, 32)
            message.putBE32(1000u, 36)
            message.putBE32(1500u, 40)
            // Advancing ackNumber and recording acked lets the loop skip acks that would repeat
            // the same next.
            link.ackNumber += 1u
            link.acked = next
            return message
        }

        /**
         * An empty list sends nothing and does not count as a request.
         */
        private fun ask(link: Link, packets: List<UInt>) {
            if (packets.isEmpty()) return
            // Loss list entries are 4 bytes each from offset 16: two numbers make 24 bytes.
            val message = ByteArray(16 + packets.size * 4)
            message.putBE16(0x8003, 0)
            message.putBE32(clock, 8)
            message.putBE32(link.peer, 12)
            packets.forEachIndexed { i, number -> message.putBE32(number, 16 + i * 4) }
            socket.send(message, link.address)
            link.asked = now()
            requests += 1
        }

        /** Ask for the missing packets again or skip the gap when patience runs out, so that the rest can be played. */
        private fun askAgain(id: UInt, now: Double, deliver: (ByteArray) -> Unit) {
            val link = links[id] ?: return
            val next = link.next ?: return
            if (link.waiting.isEmpty()) return
            if (now - link.gapSince > patience) {
                skipGap(link, deliver)
            } else if (now - link.asked > 0.4) {
                ask(link, missing(next, link.waiting.keys))
            }
        }

        /**
         * Payloads under two bytes are dropped without marking the link.
         */
        private fun pass(link: Link, payload: ByteArray, deliver: (ByteArray) -> Unit) {
            if (payload.size < 2) return
            // A 0x807F packet marks the connection that carries control packets.
            if (payload.be16(0) == 0x807f) { link.control = true; return }
            link.media = true
            packets++
            deliver(payload)
            // The end marker is delivered first, then the loop stops on its next pass.
            if (payload.size == 12 && payload.be16(0) == 0x8051) {
                // End-of-stream marker.
                ended = true
            }
        }

        /** Hands packets to the player in order, holding those after a gap and asking for the missing ones. */
        internal fun inOrder(link: Link, sequence: UInt, payload: ByteArray, deliver: (ByteArray) -> Unit) {
            // The first packet on a link sets expected to its own sequence, so it is delivered at
            // once.
            val expected = link.next ?: sequence
            val delta = distance(sequence, expected)
            // Packets behind next are duplicates or late resends and are dropped.
            if (delta < 0) return
            val top = link.top
            if (top != null) {
                // A negative ahead means a packet filling a hole below top; it counts as recovered
                // unless a copy is already held. With top 100, sequence 102 asks for 101, and
                // sequence 105 asks for the range 0x80000065 to 104, i.e. 101–104.
                val ahead = distance(sequence, top)
                if (ahead < 0 && link.waiting[sequence] == null) recovered++
                if (ahead == 2) ask(link, listOf((top + 1u) and 0x7fff_ffffu))
                if (ahead > 2) ask(link, listOf(((top + 1u) and 0x7fff_ffffu) or 0x8000_0000u, (sequence - 1u) and 0x7fff_ffffu))
                if (ahead > 0) link.top = sequence
            } else {
                link.top = sequence
            }
            // In order: deliver, advance next, then release any held packets that now follow.
            if (delta == 0) {
                pass(link, payload, deliver)
                link.next = (expected + 1u) and 0x7fff_ffffu
                drain(link, deliver)
                return
            }
            // Out of order: hold the packet. gapSince starts with the first held packet of a gap.
            link.next = expected
            if (link.waiting.isEmpty()) link.gapSince = now()
            link.waiting[sequence] = payload
            // More than 4096 held packets force a skip to the nearest held one.
            if (link.waiting.size > 4096) skipGap(link, deliver)
        }

        /**
         * Delivers held packets as long as the next number is present.
         */
        private fun drain(link: Link, deliver: (ByteArray) -> Unit) {
            while (true) {
                val next = link.next ?: break
                val ready = link.waiting.remove(next) ?: break
                pass(link, ready, deliver)
                link.next = (next + 1u) and 0x7fff_ffffu
            }
            // If packets are still held, the patience clock restarts from this progress.
            if (link.waiting.isNotEmpty()) link.gapSince = now()
        }

        /** Jump over lost pieces to the nearest one received. */
        internal fun skipGap(link: Link, deliver: (ByteArray) -> Unit) {
            // Example: next 10, held {13, 14, 20}. Nearest is 13, lost grows by 3, drain delivers
            // 13 and 14, next becomes 15, and 20 stays held.
            val expected = link.next ?: return
            val nearest = link.waiting.keys
                .minByOrNull { distance(it, expected) } ?: return
            lost += distance(nearest, expected)
            link.next = nearest
            drain(link, deliver)
        }

        /**
         * Without a peer, no connection or play exists, so nothing is sent.
         */
        fun shutdown() {
            if (peer == null) return
            // The teardown goes only after a play request and travels as a relayed command through
            // every server.
            if (playSent != null) send(HikConnectControl.Command(
                HikConnectMessage.Op.teardown,
                listOf(
                    HikConnectMessage.Attribute.bytes(0x76, busType),
                    HikConnectMessage.Attribute(0x77, request.channel.bigEndianBytes16()),
                    HikConnectMessage.Attribute.bytes(0x78, if (request.sub) 2 else 1),
                ),
            ))
            // Tell the device that each connection is closed.
            for (link in links.values) {
                // Every link gets a 16-byte 0x8005 packet with clock and the device's id.
                val message = ByteArray(16)
                message.putBE16(0x8005, 0)
                message.putBE32(clock, 8)
                message.putBE32(link.peer, 12)
                socket.send(message, link.address)
            }
        }

        companion object {
            /** Loss list for a resend request: single numbers, or ranges whose start has the top bit set. */
            internal fun missing(next: UInt, waiting: Collection<UInt>, limit: Int = 64): List<UInt> {
                // Example: next 10, held {12, 13, 17} gives 0x8000000A, 11 (range 10–11), then
                // 0x8000000E, 16 (range 14–16). A single missing number is listed plain. Held
                // numbers behind next sort first and are ignored. Collection stops once 64 or more
                // entries exist.
                val result = mutableListOf<UInt>()
                var expected = next
                for (sequence in waiting.sortedBy { distance(it, next) }) {
                    val delta = distance(sequence, expected)
                    if (delta == 1) result += expected
                    if (delta > 1) {
                        result += 0x8000_0000u or expected
                        result += (sequence - 1u) and 0x7fff_ffffu
                    }
                    if (delta >= 0) expected = (sequence + 1u) and 0x7fff_ffffu
                    if (result.size >= limit) break
                }
                return result
            }

            /** Signed distance between 31-bit sequence numbers. */
            internal fun distance(sequence: UInt, expected: UInt): Int {
                // The forward difference is taken modulo 2^31, and values above 2^30 count as
                // negative. sequence 5 against 0x7ffffffe gives 7; the reverse gives 0x7ffffff9 −
                // 0x80000000 = −7.
                val forward = ((sequence - expected) and 0x7fff_ffffu).toLong()
                return (if (forward > 0x4000_0000) forward - 0x8000_0000L else forward).toInt()
            }
        }
    }
}
