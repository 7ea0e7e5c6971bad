package com.melvinor.watchpost.core

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-shot raw-TCP request/response: connect, optionally send a burst, read
 * until the peer closes, [until] is satisfied, [limit] is reached or the
 * timeout runs out, and return what arrived. Returns null when the
 * connection never opened.
 */
object RawTCP {

    suspend fun exchange(
        host: String,
        port: Int,
        request: ByteArray,
        timeout: Duration = 3.seconds,
        limit: Int = 16 * 1024,
        until: ((ByteArray) -> Boolean)? = null,
    ): ByteArray? {
        val socket = PlatformSocket()
        val response = ByteArrayBuilder()
        // Set once the connect succeeds; a later timeout or TCP error still
        // returns whatever arrived.
        var connected = false

        try {
            // One budget covers connect, write and every read together. On expiry this returns
            // null instead of throwing, so partial data is kept.
            withTimeoutOrNull(timeout) {
                socket.blocking {
                    socket.connect(host, port, timeout.inWholeMilliseconds.toInt())
                }
                connected = true

                if (request.isNotEmpty()) {
                    socket.blocking { socket.write(request) }
                }

                // The limit is checked before each read of up to 8 KiB, so the response can
                // overrun it by nearly 8 KiB.
                while (response.size < limit) {
                    val data = socket.blocking { socket.read(8 * 1024) }
                    // An empty read means the peer closed.
                    if (data.isEmpty()) break
                    response.append(data)
                    // The predicate sees the whole accumulated response after every read, not just
                    // the latest chunk.
                    if (until?.invoke(response.toByteArray()) == true) break
                }
            }
        } catch (e: CancellationException) {
            // Outer cancellation must propagate, not be treated as a failed exchange.
            throw e
        } catch (_: TCPError) {
            // Connection or I/O failure; [connected] decides the result.
        } finally {
            socket.close()
        }

        if (!connected) return null
        return response.toByteArray()
    }
}
