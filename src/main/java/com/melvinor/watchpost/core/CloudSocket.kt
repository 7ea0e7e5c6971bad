package com.melvinor.watchpost.core

import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class CloudSocket private constructor(private val udp: PlatformUDP) {

    @Volatile
    var isClosed: Boolean = false
        private set

    val localPort: Int get() = udp.localPort

    fun close() {
        // The flag is set before the socket closes, so a receive woken by the close returns null.
        isClosed = true
        udp.close()
    }

    fun send(data: ByteArray, to: CloudAddress): Boolean = !isClosed && udp.send(data, to.host, to.port)

    fun receive(milliseconds: Int): Pair<ByteArray, CloudAddress>? {
        if (isClosed) return null
        val datagram = udp.receiveFrom(milliseconds) ?: return null
        if (isClosed) return null // The socket may have been closed while waiting
        return datagram.bytes to CloudAddress(datagram.host, datagram.port)
    }

    // Waiting for packet reading outside the main thread
    suspend fun receiveSuspending(milliseconds: Int): Pair<ByteArray, CloudAddress>? {
        val result = withContext(platformIO) { receive(milliseconds) }
        // Throws if the coroutine was cancelled during the blocking wait, so a late packet is not
        // returned.
        coroutineContext.ensureActive()
        return result
    }

    // Sending a UDP packet and then waiting for a response if any
    suspend fun <T> ask(request: ByteArray, address: CloudAddress, tries: Int = 3, match: (ByteArray) -> T?): T? {
        repeat(tries) {
            send(request, address)
            // Each try resends and then polls in 100 ms slices for up to one second, so the
            // default 3 tries wait about 3 seconds at most.
            val deadline = TimeSource.Monotonic.markNow() + 1.seconds
            while (deadline.hasNotPassedNow()) {
                val (bytes, _) = receiveSuspending(100) ?: continue
                // Packets from any sender go to match, and the first non-null result ends every
                // try.
                match(bytes)?.let { return it }
            }
        }
        return null
    }

    companion object {
        // Opening a socket, or null if that fails
        fun open(): CloudSocket? = try { CloudSocket(PlatformUDP(null, 0)) } catch (_: TCPError) { null }
    }
}
