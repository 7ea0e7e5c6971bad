package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Path probes: "does this way reach the network".
 * [relay] goes through a hub relay: a CONNECT tunnel with a bearer token over TLS,
 * the relay's certificate checked against its pin.
 * [direct] is a bare TCP connect.
 */
object SiteProbe {
    suspend fun direct(
        host: String,
        port: Int,
        timeout: Duration = 2.seconds,
        journal: Boolean = true
    ): Boolean {
        val socket = PlatformSocket()
        var ok = false
        try {
            withTimeoutOrNull(timeout) {
                socket.blocking { socket.connect(host, port, timeout.inWholeMilliseconds.toInt()) }
                // Set only if connect returns before the timeout.
                ok = true
            }
        } catch (_: TCPError) {
        } finally {
            socket.close()
        }
        if (journal) DeviceJournal.shared.log(host, "path check: direct :$port ${if (ok) "ok" else "no answer"}")
        return ok
    }

    suspend fun relay(
        relay: HubRelay,
        host: String,
        port: Int,
        timeout: Duration = 8.seconds,
        journal: Boolean = true
    ): RelayAnswer {
        val socket = PlatformSocket()
        // Stays the answer after a timeout or connection error; only a parsed reply or a pin
        // mismatch replaces it.
        var answer: RelayAnswer = RelayAnswer.HubUnreachable
        var tunnelReady = false
        try {
            withTimeoutOrNull(timeout) {
                socket.blocking { socket.connect(relay.host, relay.port, timeout.inWholeMilliseconds.toInt()) }
                socket.blocking { socket.startTLS(relay.host, relay.certificateSHA256) }
                tunnelReady = true
                socket.blocking { socket.write(connectRequest(relay, host, port)) }
                var response = ByteArray(0)
                while (true) {
                    val more = socket.blocking { socket.read(4096) }
                    response += more
                    val text = response.decodeToString()
                    // The read has ended when the peer closes or more than 8192 bytes have
                    // arrived; past that point whatever parses is taken.
                    val end = more.isEmpty() || response.size > 8192
                    val parsed = RelayAnswer.parse(text)
                    // An Ok answer is final at once; any other answer only once
                    // its body has arrived or the read has ended.
                    if (!text.contains("\r\n\r\n") || parsed == null ||
                        (parsed != RelayAnswer.Ok && !end && !hasBody(text))) {
                        if (!end) continue
                    }
                    // A reply with no recognisable status counts as unreachable.
                    answer = parsed ?: RelayAnswer.HubUnreachable
                    break
                }
            }
        } catch (_: TCPError.Certificate) {
            answer = RelayAnswer.Certificate
        } catch (_: TCPError) {
        } finally {
            socket.close()
        }
        // TLS with the hub succeeded, so an unanswered or unparseable tunnel request means the hub
        // could not reach the device rather than the hub being down.
        if (answer == RelayAnswer.HubUnreachable && tunnelReady) {
            answer = RelayAnswer.DeviceUnreachable
        }
        if (journal) DeviceJournal.shared.log(host, "path check: relay ${relay.host} :$port ${answer.text}")
        return answer
    }

    internal fun connectRequest(relay: HubRelay, host: String, port: Int): ByteArray {
        val text = "CONNECT $host:$port HTTP/1.1\r\n" +
            "Host: $host:$port\r\n" +
            "Proxy-Authorization: Bearer ${relay.token}\r\n\r\n"
        return text.encodeToByteArray()
    }

    private fun hasBody(text: String): Boolean {
        val headEnd = text.indexOf("\r\n\r\n")
        if (headEnd < 0) return false
        val head = text.substring(0, headEnd)
        val header = head.lines()
            .firstOrNull { it.lowercase().startsWith("content-length:") } ?: return false
        val expected = header.substring("content-length:".length).trim().toIntOrNull() ?: return false
        // Content-Length counts bytes, so the decoded body is re-encoded before comparing.
        return text.substring(headEnd + 4).encodeToByteArray().size >= expected
    }

    // One TLS exchange pinned by fingerprint: send a payload, collect the reply
    // until the server closes or it grows past 1 MiB.
    internal suspend fun exchange(
        host: String,
        port: Int,
        pin: String?,
        request: ByteArray,
        timeout: Duration = 15.seconds
    ): ByteArray {
        val socket = PlatformSocket()
        var response = ByteArray(0)
        // Starts true so that a TCPError mid-read keeps the partial reply; only a timeout sets it
        // false.
        var ok = true
        try {
            ok = withTimeoutOrNull(timeout) {
                socket.blocking { socket.connect(host, port, timeout.inWholeMilliseconds.toInt()) }
                socket.blocking { socket.startTLS(host, pin) }
                socket.blocking { socket.write(request) }
                // The size is checked before each read, so the reply can reach 1 MiB plus one 64
                // KiB read.
                while (response.size <= 1_048_576) {
                    val more = socket.blocking { socket.read(65536) }
                    if (more.isEmpty()) break
                    response += more
                }
                true
            } ?: false
        } catch (_: TCPError.Certificate) {
            // A certificate mismatch is reported apart from a missing answer.
            throw ExchangeFailed(true)
        } catch (_: TCPError) {
            // A connection error still leaves whatever was read so far.
        } finally {
            socket.close()
        }
        if (!ok || response.isEmpty()) throw ExchangeFailed(false)
        return response
    }

    class ExchangeFailed(val certificate: Boolean) : Exception(
        if (certificate) "certificate" else "no answer"
    )
}
