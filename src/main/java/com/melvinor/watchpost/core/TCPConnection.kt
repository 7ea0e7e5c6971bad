package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

// Shared scope on the platform I/O dispatcher.
private val io = CoroutineScope(platformIO)

/**
 * Runs a blocking operation of the socket on the I/O scope. Cancellation
 * closes the socket so a pending blocking call fails; results arriving after
 * cancellation are dropped.
 */
suspend fun <T> PlatformSocket.blocking(block: () -> T): T =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { close() }
        io.launch {
            try {
                val result = block()
                if (cont.isActive) cont.resume(result)
            } catch (e: Throwable) {
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }

/**
 * A TCP connection to a device, either direct or through a hub relay, with its own read buffer.
 */
class TCPConnection(private val host: String, private val port: Int,
                    private val traffic: TrafficKind = TrafficKind.Control) : DVRIPLink {

    private val socket = PlatformSocket()
    val id: Int = DeviceJournal.shared.connectionID()

    // guards opened, ended and received
    private val state = PlatformLock()
    private var opened: TimeMark? = null
    private var ended = false
    private var received = 0uL

    // Separate locks for reading and writing, so a write never waits for a pending read.
    private val reading = Mutex()
    private val writing = Mutex()

    // offset..<end is unread.
    private var buffer = ByteArray(65536)
    private var offset = 0
    private var end = 0

    private suspend fun <T> blocking(block: () -> T): T = socket.blocking(block)

    override suspend fun open() {
        // refuse the open if the caller is already cancelled
        coroutineContext.ensureActive()
        val relay = HubRoutes.shared.relay(host)
        try {
            if (relay == null) {
                blocking { socket.connect(host, port, connectTimeoutMillis) }
            } else {
                connect(relay)
            }
        } catch (error: Throwable) {
            // a connection that never opened is not journaled as ended later
            state.withLock { ended = true }
            journal("open :$port${if (relay == null) "" else " via hub"} failed: ${reason(error)}")
            throw error
        }
        state.withLock { opened = TimeSource.Monotonic.markNow() }
        journal("open :$port${if (relay == null) "" else " via hub"}")
    }

    /**
     * Through the hub: connect and start TLS to the relay, send the connect request and accept
     * only an OK answer head.
     */
    private suspend fun connect(relay: HubRelay) {
        blocking { socket.connect(relay.host, relay.port, connectTimeoutMillis) }
        blocking { socket.startTLS(relay.host, relay.certificateSHA256) }
        write(SiteProbe.connectRequest(relay, host, port))
        // the answer head, up to the empty line, has to arrive within the connect timeout
        val head = withTimeoutOrNull(connectTimeoutMillis.toLong()) {
            reading.withLock {
                val lines = mutableListOf(nextLine())
                while (lines.last().isNotEmpty()) {
                    lines.add(nextLine())
                }
                lines.joinToString("\r\n")
            }
        } ?: throw TCPError.Failed("hub relay: no answer")
        // anything but OK ends the relay
        when (val answer = RelayAnswer.parse(head)) {
            RelayAnswer.Ok -> Unit
            null -> throw TCPError.Failed("hub relay: not an HTTP answer")
            else -> throw TCPError.Failed("hub relay: ${answer.text}")
        }
    }

    override fun close() {
        // Ends first, so "closed" is recorded before closing makes a pending read fail, and that
        // failure's later end() does nothing.
        end("closed")
        socket.close()
    }

    override fun journal(text: String) {
        DeviceJournal.shared.log(host, "#$id ${traffic.rawValue} $text")
    }

    private fun reason(error: Throwable): String = when (error) {
        is CancellationException -> "cancelled"
        else -> error.message ?: error.toString()
    }

    private fun end(reason: String) {
        val line = state.withLock {
            val opened = opened ?: return@withLock null
            // Only the first end is journaled, and only if the open succeeded.
            if (ended) return@withLock null
            ended = true
            // .1 s of granularity
            val seconds = opened.elapsedNow().inWholeMilliseconds / 100
            // Up to 10239 bytes are shown in B; above that, whole KB rounded down.
            val bytes = if (received < 10uL * 1024uL) "$received B" else "${received shr 10} KB"
            "$reason after ${seconds / 10}.${seconds % 10} s, $bytes received"
        }
        // Journals outside the state lock.
        line?.let { journal(it) }
    }

    // MARK: - Writing

    override suspend fun write(data: ByteArray) = writing.withLock { blocking { socket.write(data) } }

    // MARK: - Reading

    override suspend fun readExactly(n: Int): ByteArray = reading.withLock {
        while (end - offset < n) {
            fill()
        }
        val out = buffer.copyOfRange(offset, offset + n)
        offset += n
        out
    }

    suspend fun readToEnd(): ByteArray = reading.withLock {
        try {
            while (true) {
                fill()
            }
        } catch (e: TCPError.Closed) {
            // the device has let go - the owed bytes still get delivered
        }
        val out = buffer.copyOfRange(offset, end)
        offset = end
        out
    }

    /** Returns what has arrived, waiting for data only if nothing is buffered. */
    suspend fun readAvailable(): ByteArray = reading.withLock {
        if (end == offset) {
            // fill() either adds bytes or throws, so the result is never empty.
            fill()
        }
        val out = buffer.copyOfRange(offset, end)
        offset = end
        out
    }

    suspend fun readLine(): String = reading.withLock { nextLine() }

    private suspend fun nextLine(): String {
        var i = offset
        while (true) {
            // a lone CR at the buffer's edge is no delimiter - the LF of the CRLF might still arrive
            while (i < end - 1) {
                if (buffer[i] == CR && buffer[i + 1] == LF) {
                    val line = buffer.decodeToString(offset, i)
                    offset = i + 2
                    return line
                }
                i += 1
            }
            // stays valid across the compaction fill() may do
            val scanned = maxOf(end - 1, offset) - offset
            fill()
            i = offset + scanned
        }
    }

    private suspend fun fill() {
        val chunk = try {
            blocking { socket.read(262144) }
        } catch (error: Throwable) {
            // Journals the cause before the error reaches the reader.
            end(reason(error))
            throw error
        }
        if (chunk.isEmpty()) {
            end("closed by the device")
            throw TCPError.Closed()
        }
        // Under the state lock because end() reads it, possibly from close() outside the read
        // lock.
        state.withLock { received += chunk.size.toULong() }
        TrafficMeter.shared.add(chunk.size, host, traffic)
        // reclaim the consumed space before growing - in place, not a fresh buffer
        if (offset > 0 && offset >= end / 2) {
            buffer.copyInto(buffer, 0, offset, end)
            end -= offset
            offset = 0
        }
        if (end + chunk.size > buffer.size) {
            // Grows by doubling, or exactly to fit if doubling is not enough. For example, size
            // 65536, end 60000 and a 10000-byte chunk give 131072.
            val grown = ByteArray(maxOf(buffer.size * 2, end + chunk.size))
            buffer.copyInto(grown)
            buffer = grown
        }
        chunk.copyInto(buffer, end)
        end += chunk.size
    }

    companion object {

        // for the connect and for the hub relay's answer
        const val connectTimeoutMillis = 10_000

        private const val CR = '\r'.code.toByte()
        private const val LF = '\n'.code.toByte()
    }
}
