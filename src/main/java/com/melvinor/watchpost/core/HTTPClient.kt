package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A keep-alive HTTP/1.1 client with digest-auth state shared across requests.
 * It serializes requests on an exchange lock and enforces every operation's
 * deadline itself, so a host that stops responding can never block another
 * request forever.
 *
 * An initial `401 + WWW-Authenticate` carries the challenge; the request is then
 * retried with an Authorization header. If that is still refused before any
 * request has succeeded with credentials, further calls fail fast with 401.
 */
class HTTPClient(
    val host: String,
    val port: Int,
    user: String,
    password: String,
    private val traffic: TrafficKind = TrafficKind.Control,
    private val timeout: Duration = 10.seconds,
) {
    private var tcp: TCPConnection? = null
    private val auth = HTTPAuth(user, password)
    private val exchange = Mutex()
    private var proven = false
    private var refused = false

    suspend fun request(
        method: String,
        path: String,
        headers: List<Pair<String, String>> = emptyList(),
        body: ByteArray? = null,
    ): HTTPResponse = exchange.withLock {
        if (refused) return@withLock HTTPResponse(401, emptyMap(), ByteArray(0))
        try {
            withTimeoutOrNull(timeout) { authorized(method, path, headers, body) }
                ?: run {
                    drop()
                    throw HTTPError.Timeout()
                }
        } catch (e: Throwable) {
            // Any exchange failure leaves the keep-alive socket in an undefined,
            // half-read state; the next request must start on a fresh connection.
            drop()
            throw e
        }
    }

    fun close() = drop()

    private fun drop() {
        tcp?.close()
        tcp = null
    }

    /** Runs under the exchange lock: a challenged request is answered immediately. */
    private suspend fun authorized(
        method: String,
        path: String,
        headers: List<Pair<String, String>>,
        body: ByteArray?,
    ): HTTPResponse {
        var response = send(method, path, headers, body)
        val challenge = response.headers["www-authenticate"]
        if (response.status == 401 && challenge != null) {
            if (auth.accept(challenge)) response = send(method, path, headers, body)
            // First contact that never authenticates is a real rejection; once the
            // host has proven we can, a later 401 is just an underlying endpoint
            // rejecting this credential.
            if (response.status == 401 && !proven) refused = true
        }
        if (response.status != 401 && auth.challenge != null) proven = true
        return response
    }

    private suspend fun send(
        method: String,
        path: String,
        headers: List<Pair<String, String>>,
        body: ByteArray?,
    ): HTTPResponse {
        tcp?.let { existing ->
            try {
                return roundTrip(existing, method, path, headers, body)
            } catch (e: TCPError) {
                // A stale keep-alive socket - reconnect once.
                drop()
            }
        }
        val fresh = TCPConnection(host, port, traffic)
        fresh.open()
        tcp = fresh
        return roundTrip(fresh, method, path, headers, body)
    }

    private suspend fun roundTrip(
        c: TCPConnection,
        method: String,
        path: String,
        headers: List<Pair<String, String>>,
        body: ByteArray?,
    ): HTTPResponse {
        writeRequest(c, method, path, headers, body)
        val head = readHead(c)
        val data = readBody(c, method, head)
        if (CoreDebug.enabled) println("[http] ← ${head.status}, ${data.size}")
        if (ends(method, head)) drop()
        return HTTPResponse(head.status, head.headers, data)
    }

    private suspend fun writeRequest(
        c: TCPConnection,
        method: String,
        path: String,
        headers: List<Pair<String, String>>,
        body: ByteArray?,
    ) {
        val lines = mutableListOf(
            "$method $path HTTP/1.1",
            "Host: $host${if (port == 80) "" else ":$port"}",
            "User-Agent: Watchpost-Android/0.1",
            "Accept: */*",
            "Connection: keep-alive",
        )
        auth.authorization(method, path)?.let { lines.add("Authorization: $it") }
        headers.forEach { (name, value) -> lines.add("$name: $value") }
        if (body != null || method == "POST" || method == "PUT") {
            lines.add("Content-Length: ${body?.size ?: 0}")
        }
        lines.add("")
        lines.add("")
        if (CoreDebug.enabled) println("[http] → $method ${path.substringBefore('?')}")
        val head = lines.joinToString("\r\n").encodeToByteArray()
        c.write(if (body != null) head + body else head)
    }

    /** Parses the status line and headers, skipping interim 1xx responses. */
    private suspend fun readHead(c: TCPConnection): Head {
        var status: Int
        var headers: MutableMap<String, String>
        var parts: List<String>
        do {
            var statusLine = c.readLine()
            // Blank lines ahead of the status line are skipped.
            while (statusLine.isEmpty()) statusLine = c.readLine()
            if (!statusLine.startsWith("HTTP/")) throw HTTPError.BadResponse()
            parts = statusLine.split(' ', limit = 3)
            status = parts.getOrNull(1)?.toIntOrNull() ?: throw HTTPError.BadResponse()
            headers = linkedMapOf()
            while (true) {
                val line = c.readLine()
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon < 0) continue
                val name = line.substring(0, colon).trim().lowercase()
                // Keep a Digest challenge when the server sends several challenges.
                if (name == "www-authenticate" && headers[name]?.lowercase()?.startsWith("digest") == true) continue
                headers[name] = line.substring(colon + 1).trim()
            }
        } while (status in 100..199)
        val connection = headers["connection"]?.lowercase()
        return Head(status, headers, connection == "close" || parts[0] == "HTTP/1.0")
    }

    private suspend fun readBody(c: TCPConnection, method: String, head: Head): ByteArray = when {
        method == "HEAD" || head.status == 204 || head.status == 304 -> ByteArray(0)
        isChunked(head) -> chunked(c)
        else -> {
            val length = head.headers["content-length"]?.toIntOrNull()
            when {
                length != null -> if (length > 0) c.readExactly(length) else ByteArray(0)
                else -> c.readToEnd() // delimited by closing the connection
            }
        }
    }

    private fun ends(method: String, head: Head): Boolean = when {
        head.closes -> true
        method == "HEAD" || head.status == 204 || head.status == 304 -> false
        isChunked(head) -> false
        head.headers["content-length"]?.toIntOrNull() != null -> false
        else -> true // body ends at EOF
    }

    private fun isChunked(head: Head): Boolean =
        head.headers["transfer-encoding"]?.lowercase()?.contains("chunked") == true

    /**
     * Opens a long-lived GET, passes the response headers to [opened] and feeds body
     * bytes to [piece] as they arrive; returns the status once the stream ends,
     * dropping the connection.
     */
    suspend fun stream(
        path: String,
        idle: Duration,
        opened: suspend (Map<String, String>) -> Unit,
        piece: suspend (ByteArray) -> Unit,
    ): Int = exchange.withLock {
        try {
            if (refused) return 401
            val (connection, head) = withTimeoutOrNull(timeout) { openStream(path) }
                ?: throw HTTPError.Timeout()
            if (head.status != 200) {
                drop()
                return head.status
            }
            opened(head.headers)
            val chunked = isChunked(head)
            try {
                while (true) {
                    // Bound EVERY read, not just the headers: a host that opens a
                    // stream and then goes silent must not hold the exchange lock
                    // forever and block all keep-alive commands behind it.
                    val data = if (chunked) {
                        withTimeoutOrNull(idle) { nextChunk(connection) }
                    } else {
                        withTimeoutOrNull(idle) { connection.readAvailable() }
                    } ?: throw HTTPError.Timeout()
                    if (data.isEmpty()) break
                    piece(data)
                }
            } catch (_: TCPError.Closed) {}
            drop()
            200
        } catch (e: Throwable) {
            drop()
            throw e
        }
    }

    private suspend fun openStream(path: String): Pair<TCPConnection, Head> {
        var (connection, head) = sendHead(path)
        val challenge = head.headers["www-authenticate"]
        if (head.status == 401 && challenge != null) {
            readBody(connection, "GET", head)
            if (ends("GET", head)) drop()
            if (auth.accept(challenge)) {
                sendHead(path).also {
                    connection = it.first
                    head = it.second
                }
            }
            if (head.status == 401 && !proven) refused = true
        }
        if (head.status != 401 && auth.challenge != null) proven = true
        return connection to head
    }

    private suspend fun sendHead(path: String): Pair<TCPConnection, Head> {
        tcp?.let { existing ->
            try {
                writeRequest(existing, "GET", path, emptyList(), null)
                return existing to readHead(existing)
            } catch (e: TCPError) {
                drop()
            }
        }
        val fresh = TCPConnection(host, port, traffic)
        fresh.open()
        tcp = fresh
        writeRequest(fresh, "GET", path, emptyList(), null)
        return fresh to readHead(fresh)
    }

    /** Reads one chunk from a chunked stream; an empty array at end of stream. */
    internal suspend fun nextChunk(c: TCPConnection): ByteArray {
        val size = c.readLine().substringBefore(';').trim().toIntOrNull(16)
            ?: throw HTTPError.BadResponse()
        if (size == 0) {
            while (c.readLine().isNotEmpty()) {}
            return ByteArray(0)
        }
        val data = c.readExactly(size)
        c.readLine() // trailing CRLF
        return data
    }

    private suspend fun chunked(c: TCPConnection): ByteArray {
        var body = ByteArrayBuilder()
        while (true) {
            val size = c.readLine().substringBefore(';').trim().toIntOrNull(16)
                ?: throw HTTPError.BadResponse()
            if (size == 0) break
            body.append(c.readExactly(size))
            c.readLine() // trailing CRLF
        }
        while (c.readLine().isNotEmpty()) {} // trailers
        return body.toByteArray()
    }

    private class Head(
        val status: Int,
        val headers: Map<String, String>,
        val closes: Boolean,
    )
}
