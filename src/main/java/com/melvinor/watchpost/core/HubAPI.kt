/*
 * Sends one HTTP/1.1 request per call to a hub agent and turns the answer into typed values or a
 * named HubAPIError. Each public method builds a path, and sometimes a JSON body, and hands them
 * to send. send builds the raw bytes with request, passes them through SiteProbe.exchange with the
 * normalized pin, splits the reply with response, logs the outcome to DeviceJournal, and maps the
 * status with check. decode then reads the body. Some calls treat a hub's "not found" as success:
 * the removals swallow NoSite, peers turns NoAPI into an empty list, and the user calls turn NoAPI
 * into NoUsers.
 */
package com.melvinor.watchpost.core

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/** Wall-clock seconds since the epoch. */
@OptIn(ExperimentalTime::class)
fun nowSeconds(): Double = Clock.System.now().toEpochMilliseconds() / 1000.0

/**
 * The hub-agent API: one request per call, sent through the [SiteProbe] exchange against
 * the pinned certificate.
 */
class HubAPI(
    val host: String,
    val port: Int,
    /** The pin the exchange checks the hub's certificate against. */
    certificateSHA256: String?,
    val token: String
) {
    /**
     * A pin that HubRelay.pin cannot parse becomes null here, the same as giving no pin.
     */
    val certificateSHA256: String? = certificateSHA256?.let { HubRelay.pin(it) }

    /** The site an add placed, and the hub description that came with it. */
    data class Placed(val site: HubSite, val hub: HubDescription) {
        companion object {
            fun of(json: JSONValue): Placed? {
                // A missing or unreadable "site" or "hub" makes the whole result null, which
                // decode reports as Unexpected(200).
                val site = HubSite.of(json["site"] ?: return null) ?: return null
                val hub = HubDescription.of(json["hub"] ?: return null) ?: return null
                return Placed(site, hub)
            }
        }
    }

    data class SiteRequest(
        val name: String,
        val publicKey: String,
        val tokenSHA256: String,
        val number: Int? = null,
        val networks: Int? = null,
        val numbers: List<Int>? = null
    ) {
        /**
         * The three optional fields are handed to JSONValue.compact as they are, nulls included.
         */
        val json: JSONValue
            get() = JSONValue.compact(
                "name" to name,
                "publicKey" to publicKey,
                "tokenSHA256" to tokenSHA256,
                "number" to number,
                "networks" to networks,
                "numbers" to numbers
            )
    }

    /**
     * The empty path makes the request line "GET / HTTP/1.1".
     */
    suspend fun hub(): HubDescription =
        decode(send("GET", ""), HubDescription.Companion::of)

    /**
     * One site entry that does not parse fails the whole list.
     */
    suspend fun sites(): List<HubSite> = decode(send("GET", "sites"), ::sitesFromList)

    suspend fun place(
        name: String,
        publicKey: String,
        tokenSHA256: String,
        number: Int? = null,
        networks: Int? = null,
        numbers: List<Int>? = null
    ): Placed {
        // The UTF-8 JSON bytes make request add the Content-Type and Content-Length headers.
        val body = SiteRequest(name, publicKey, tokenSHA256, number, networks, numbers).json
            .jsonString.encodeToByteArray()
        return decode(send("POST", "sites", body), Placed.Companion::of)
    }

    @Throws(HubAPIError.NoUsers::class)
    suspend fun addUser(site: String, name: String, tokenSHA256: String): HubSite {
        val body = JSONValue.obj("name" to name, "tokenSHA256" to tokenSHA256)
            .jsonString.encodeToByteArray()
        // Only NoAPI is translated; any other failure from send or decode reaches the caller
        // unchanged.
        return try {
            // The answer wraps the updated site under "site"; see addUserSite.
            decode(send("POST", "${sitePath(site)}/users", body), ::addUserSite)
        } catch (e: HubAPIError.NoAPI) { throw HubAPIError.NoUsers() }
    }

    @Throws(HubAPIError.NoUsers::class)
    suspend fun removeUser(site: String, name: String) {
        // If the site is already gone, the user counts as removed. A hub without the users
        // endpoint gives NoUsers.
        try { send("DELETE", "${sitePath(site)}/users/${component(name)}") }
        catch (_: HubAPIError.NoSite) {
        } catch (e: HubAPIError.NoAPI) { throw HubAPIError.NoUsers() }
    }

    /** Already gone is what you wanted. */
    suspend fun remove(name: String) {
        // Site names use the same escaping as component.
        try { send("DELETE", "sites/${percentEncoded(name, "-._~")}") } catch (_: HubAPIError.NoSite) {}
    }

    /** A hub without the peer endpoints answers NoAPI; that is an empty list, not an
     *  error. */
    suspend fun peers(): List<HubPeer> = try {
        // A bad peer entry still fails decode with Unexpected(200); only NoAPI is caught.
        decode(send("GET", "peers"), ::peersFromList)
    } catch (e: HubAPIError.NoAPI) { emptyList() }

    suspend fun removePeer(publicKey: String) {
        // The key is escaped, so its / and + cannot split the path.
        try { send("DELETE", peerPath(publicKey)) } catch (_: HubAPIError.NoSite) {}
    }

    // ---- transport ----------------------------------------------------------------------

    private suspend fun send(method: String, path: String, body: ByteArray? = null): ByteArray {
        // A host, token or path that request rejects is reported as Unreachable, and nothing is
        // sent.
        val request = request(host, port, token, method, path, body) ?: throw HubAPIError.Unreachable()
        // The log label keeps only the first path segment, so "sites/a%2Fb" logs as "DELETE
        // sites".
        val what = "$method ${path.split("/").first()}"
        val answer = try {
            SiteProbe.exchange(host, port, certificateSHA256, request)
        } catch (failed: SiteProbe.ExchangeFailed) {
            // The log line is written before the error is thrown, so each failed exchange leaves
            // one journal line.
            DeviceJournal.shared.log(host, "$what — " + if (failed.certificate) "certificate" else "no answer")
            throw if (failed.certificate) HubAPIError.Certificate() else HubAPIError.Unreachable()
        }
        // Bytes without a header end or a readable status line become Unexpected(0).
        val (status, payload) = response(answer) ?: run {
            DeviceJournal.shared.log(host, "$what — not an HTTP answer")
            throw HubAPIError.Unexpected(0)
        }
        DeviceJournal.shared.log(host, "$what — $status")
        return check(status, payload)
    }

    companion object {
        // Percent-escaping by byte of the UTF-8 text: only ASCII letters, digits and the
        // allowed characters pass, so `/` and `+` in a public key become `%2F` and `%2B`.
        internal fun sitePath(name: String) = "sites/${component(name)}"
        internal fun component(name: String) = percentEncoded(name, "-._~")
        internal fun peerPath(publicKey: String) = "peers/${percentEncoded(publicKey, "-._~")}"

        /**
         * Works byte by byte on the UTF-8 form: "a/b é" gives "a%2Fb%20%C3%A9". padStart keeps low
         * bytes two digits wide, so a newline becomes %0A.
         */
        private fun percentEncoded(text: String, allowed: String): String {
            val out = StringBuilder()
            for (byte in text.encodeToByteArray()) {
                val c = (byte.toInt() and 0xff).toChar()
                if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in allowed) {
                    out.append(c)
                } else {
                    out.append('%').append((byte.toInt() and 0xff).toString(16).uppercase().padStart(2, '0'))
                }
            }
            return out.toString()
        }

        /**
         * The request bytes, or null when the host is empty or a field could break the
         * request line or headers: whitespace in the host or path, a line break in the token.
         * Paths are sent as given; callers escape them.
         */
        internal fun request(
            host: String,
            port: Int,
            token: String,
            method: String,
            path: String,
            body: ByteArray?
        ): ByteArray? {
            // A colon in the host is allowed here; only whitespace in the host, path or token
            // could break the request line or headers.
            if (host.isEmpty() || host.any { it.isWhitespace() }) return null
            if (token.any { it == '\n' || it == '\r' }) return null
            if (path.any { it.isWhitespace() }) return null
            // A host with a colon is taken as an IPv6 literal: "fe80::1" on 443 gives "Host:
            // [fe80::1]:443".
            val bracketed = if (host.contains(':')) "[$host]" else host
            var request = "$method /$path HTTP/1.1\r\n" +
                "Host: $bracketed:$port\r\n" +
                "Authorization: Bearer $token\r\n" +
                "Connection: close\r\n"
            if (body != null) {
                request += "Content-Type: application/json\r\nContent-Length: ${body.size}\r\n"
            }
            request += "\r\n"
            // The body bytes are appended after the blank line, unchanged.
            return request.encodeToByteArray() + (body ?: ByteArray(0))
        }

        /** The status and the body out of one whole response; a chunked body is joined back
         *  together. */
        internal fun response(data: ByteArray): Pair<Int, ByteArray>? {
            // The first CRLFCRLF ends the headers; without one the answer is not HTTP.
            val sep = indexOf(data, "\r\n\r\n".encodeToByteArray(), 0) ?: return null
            val head = data.copyOfRange(0, sep).decodeToString()
            val lines = head.lines().filter { it.isNotEmpty() }
            // "HTTP/1.1 404 Not Found" gives 404. A first line without an HTTP/ token or a numeric
            // second field gives null.
            val status =
                lines.firstOrNull()?.split(' ')?.filter { it.isNotEmpty() }
                    ?.let { if (it.size >= 2 && it[0].startsWith("HTTP/")) it[1].toIntOrNull() else null }
                    ?: return null
            var body = data.copyOfRange(sep + 4, data.size)
            for (line in lines.drop(1)) {
                // Matched case-insensitively, and only the first such header is acted on.
                if (line.lowercase().startsWith("transfer-encoding:") &&
                    line.lowercase().contains("chunked")
                ) {
                    val out = ArrayList<Byte>()
                    var i = 0
                    while (true) {
                        // Example "5\r\nhello\r\n0\r\n\r\n": the size line ends at 1 and reads 5,
                        // bytes 3 to 7 give "hello", and i moves to 10. The next size is 0, which
                        // ends the loop.
                        val end = indexOf(body, "\r\n".encodeToByteArray(), i) ?: break
                        val size = body.copyOfRange(i, end).decodeToString()
                            .split(';').first()
                            .trim().toIntOrNull(16) ?: break
                        if (size <= 0) break
                        // A cut-off chunk ends decoding and keeps only the chunks already
                        // gathered.
                        if (body.size - (end + 2) < size) break
                        i = end + 2
                        for (j in i until i + size) out.add(body[j])
                        // Skips the chunk data and the CRLF after it.
                        i += size + 2
                    }
                    body = out.toByteArray()
                    break
                }
            }
            return status to body
        }

        /** Turns a status and its body into either the body or a named failure. */
        internal fun check(status: Int, body: ByteArray): ByteArray {
            // detail is the "error" string when the body is JSON that has one, and null otherwise.
            val detail = JSONValue.parse(body)?.get("error")?.string
            when (status) {
                200 -> return body
                401 -> throw HubAPIError.BadToken()
                // A plain 404 means the path itself is unknown, so NoAPI. A 404 with an error text
                // means the hub knows the path but not the site.
                404 -> throw if (detail == null) HubAPIError.NoAPI() else HubAPIError.NoSite()
                503 -> throw HubAPIError.AgentDown()
                else -> throw if (detail != null) HubAPIError.Refused(detail) else HubAPIError.Unexpected(status)
            }
        }

        // ---- body decoding --------------------------------------------------------------

        internal fun <T> decode(data: ByteArray, read: (JSONValue) -> T?): T {
            // Bad JSON and a reader returning null both become Unexpected(200).
            val json = JSONValue.parse(data)
            return (json?.let(read)) ?: throw HubAPIError.Unexpected(200)
        }

        /**
         * First match at or after from, by plain scanning. An empty part matches at from.
         */
        private fun indexOf(haystack: ByteArray, part: ByteArray, from: Int): Int? {
            var i = from
            while (i + part.size <= haystack.size) {
                if (part.indices.all { haystack[i + it] == part[it] }) return i
                i++
            }
            return null
        }

        /**
         * The return inside map leaves sitesFromList itself, so one bad entry makes the whole list
         * null.
         */
        private fun sitesFromList(list: JSONValue): List<HubSite>? =
            list.array?.map { HubSite.of(it) ?: return null }

        private fun peersFromList(list: JSONValue): List<HubPeer>? =
            list.array?.map { HubPeer.of(it) ?: return null }

        private fun addUserSite(json: JSONValue): HubSite? { return HubSite.of(json["site"] ?: return null) }
    }
}
