/*
 * Carries a byte stream to one device over UDP. open gets a socket, asks the cloud for the
 * device's address, then launches a pump that passes each datagram from that address, or a 100 ms
 * timeout, to handle. Under the shared lock, handle runs data messages through an XMIPStream,
 * appends the delivered bytes to a buffer and wakes readers; it also sends resends and alive
 * messages, and records a fault on a bye message or on 30 s of silence. readExactly waits on a
 * channel until the buffer holds enough bytes or a failure exists. fail keeps only the first
 * error, closes the socket and wakes readers; write throws Closed until open has set the socket.
 */
package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * A [DVRIPLink] carried over a UDP session set up through the cloud.
 */
class XMCloudLink internal constructor(
    private val serial: String,
    private val traffic: TrafficKind = TrafficKind.Control,
) : DVRIPLink {
    /** ID tagging this link's journal lines. */
    val id: Int = DeviceJournal.shared.connectionID()

    override fun journal(text: String) = DeviceJournal.shared.log(serial, "#$id ${traffic.rawValue} $text")

    /**
     * Guards the mutable fields below; handle, fail, close, write and readExactly touch them
     * inside withLock.
     */
    private val state = PlatformLock()

    private var socket: CloudSocket? = null
    private var peer: CloudAddress? = null
    private val stream = XMIPStream()
    private var buffer: ByteArray = byteArrayOf()
    /**
     * Conflated, so several trySend calls made before a reader waits collapse into one wakeup;
     * readExactly rechecks the buffer after each one.
     */
    private val wakeups = Channel<Unit>(Channel.CONFLATED)
    private var failure: Throwable? = null
    /**
     * These timestamps are seconds on the companion's now() clock.
     */
    private var lastHeard = 0.0
    private var lastAlive = 0.0
    private var aliveCounter = 0
    private var pump: Job? = null
    private val pumpScope = CoroutineScope(SupervisorJob() + platformIO)
    private var opened: TimeMark? = null
    private var received: ULong = 0uL

    override suspend fun open() {
        coroutineContext.ensureActive()
        // The socket is closed if the cloud lookup throws, because it is not yet stored where fail
        // could close it.
        val sock = CloudSocket.open() ?: throw XMCloudError.NoAnswer
        val cloud: CloudAddress
        try {
            cloud = XMCloud.connect(serial, sock)
        } catch (e: Throwable) {
            sock.close()
            journal("open cloud failed: ${if (e is CancellationException) "cancelled" else e.message}")
            throw e
        }
        state.withLock {
            socket = sock
            peer = cloud
            opened = TimeSource.Monotonic.markNow()
            lastHeard = now()
            lastAlive = now()
        }
        journal("open cloud")

        // Socket pump: listens for 100 ms at a time so the alive timer in
        // [handle] runs even when the device sends nothing.
        pump = pumpScope.launch {
            // The loop ends once fail closes the socket.
            while (!sock.isClosed) {
                val incoming = sock.receive(100)
                if (incoming == null) {
                    handle(null)
                    continue
                }
                val (datagram, from) = incoming
                // Datagrams from any other address are dropped.
                if (from == cloud) handle(datagram)
            }
        }
    }

    /**
     * A null datagram is a receive timeout, so only the resend, silence and alive checks run.
     */
    private fun handle(datagram: ByteArray?) {
        val sock = socket ?: return
        val cloud: CloudAddress = peer ?: return
        var fault: Pair<Throwable, String>? = null
        var hasData = false
        state.withLock {
            // Once a failure is recorded, later datagrams and ticks do nothing.
            if (failure != null) return@withLock
            val current = now()
            if (datagram != null) {
                lastHeard = current
                when (XMCloudMessage.number(datagram)) {
                    XMCloudMessage.data -> {
                        val outcome = stream.receive(datagram, current)
                        for (packet in outcome.send) sock.send(packet, cloud)
                        if (outcome.bytes.isNotEmpty()) {
                            received += outcome.bytes.size.toULong()
                            TrafficMeter.shared.add(outcome.bytes.size, serial, traffic)
                            buffer += outcome.bytes
                            hasData = true
                        }
                    }
                    XMCloudMessage.byeNumber -> fault = TCPError.Closed() to "closed by the device"
                    else -> Unit
                }
            }
            if (fault == null) {
                val signals = stream.resend(current)
                // A null from resend ends the link, and so does silence: with lastHeard 10.0 and
                // current 40.0, the gap is 30, so the link fails.
                if (signals == null || current - lastHeard >= 30) {
                    fault = TCPError.Closed() to "the device stopped answering"
                } else {
                    for (packet in signals) sock.send(packet, cloud)
                    // Alive message every 5 seconds.
                    if (current - lastAlive >= 5) {
                        sock.send(XMCloudMessage.alive(aliveCounter), cloud)
                        // The counter wraps at 16 bits, so 0xFFFF is followed by 0.
                        aliveCounter = (aliveCounter + 1) and 0xFFFF
                        lastAlive = current
                    }
                }
            }
        }
        // fail takes the state lock itself, so it runs only after withLock has returned.
        fault?.let { (error, reason) -> fail(error, reason) }
        if (hasData) wakeups.trySend(Unit)
    }

    /** Records only the first fault; later calls are ignored. Journals the
     *  session's length and received volume. */
    private fun fail(error: Throwable, reason: String) {
        val summary = state.withLock {
            if (failure != null) return@withLock null
            failure = error
            opened?.let { opened ->
                val deciseconds = opened.elapsedNow().inWholeMilliseconds / 100
                // For example, 5000 gives "5000 B" and 20000 gives 20000 shr 10 = "19 KB".
                val volume = if (received < 10_240uL) "$received B" else "${received shr 10} KB"
                "$reason after ${deciseconds / 10}.${deciseconds % 10} s, $volume received"
            } ?: ""
        } ?: return

        if (summary.isNotEmpty()) journal(summary)
        socket?.close()
        wakeups.trySend(Unit)
    }

    override fun close() {
        // The state is read under the lock, and the bye message is sent outside it.
        val (clean, cloud) = state.withLock { (failure == null) to peer }
        // Say goodbye only on a link that hasn't already failed.
        if (clean) cloud?.let { socket?.send(XMCloudMessage.bye(), it) }
        // Going through fail means that a second close, or a close after a fault, journals nothing
        // more.
        fail(TCPError.Closed(), "closed")
        pump?.cancel()
    }

    override suspend fun write(data: ByteArray) {
        val (sock, cloud) = state.withLock {
            failure?.let { throw it }
            socket to peer
        }
        if (sock == null || cloud == null) throw TCPError.Closed()
        // stream is also changed by handle on the pump, so framing happens under the lock.
        val packets = state.withLock { stream.write(data, now()) }
        for (packet in packets) sock.send(packet, cloud)
    }

    override suspend fun readExactly(n: Int): ByteArray {
        try {
            while (true) {
                val (chunk, error) = state.withLock {
                    // With 10 bytes buffered and n = 4, the first 4 bytes are returned and 6 are
                    // kept.
                    if (buffer.size >= n) {
                        val head = buffer.copyOfRange(0, n)
                        buffer = buffer.copyOfRange(n, buffer.size)
                        head to null
                    } else {
                        null to failure
                    }
                }
                // Buffered bytes are returned ahead of a recorded failure, so data that arrived
                // before the fault can still be read.
                chunk?.let { return it }
                error?.let { throw it }
                wakeups.receive()
            }
        } catch (e: CancellationException) {
            // Cancelling a pending read fails the whole link, not just this call.
            fail(TCPError.Closed(), "cancelled")
            throw e
        }
    }

    private companion object {
        /**
         * Shared by every instance, so now() values can be compared between links.
         */
        private val start = TimeSource.Monotonic.markNow()

        /** Seconds since [start] on a monotonic clock. */
        fun now(): Double = start.elapsedNow().inWholeMilliseconds / 1000.0
    }
}
