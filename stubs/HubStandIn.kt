// A plain stand-in for a Watchpost hub (relay): its admin API and its CONNECT relay over TLS with a self-signed
// certificate made at start, so the app's hub and relay code can run in tests and the start; not the real hub. It
// keeps sites, users and peers in memory and pipes relayed connections to targets on this machine only.
package com.melvinor.watchpost.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * One TLS port on 127.0.0.1:[port] (0 = any free port; [port] then reads the bound one) that serves both:
 *
 * * the admin API, each request with `Authorization: Bearer <adminToken>` (else 401): `GET /` (the hub
 *   description), `GET /sites`, `POST /sites {name, publicKey, tokenSHA256, number?, networks?, numbers?}`,
 *   `DELETE /sites/<name>`, `POST /sites/<name>/users {name, tokenSHA256}`, `DELETE /sites/<name>/users/<user>`,
 *   `GET /peers`, `DELETE /peers/<public key>` (path parts percent-escaped); one request per connection, answered
 *   with `Connection: close`. A missing site, user or peer is 404 with `{"error"}`, an unknown path 404 without.
 *   A placed site gets the lowest free numbers n in 1..253, router address `10.77.0.{n+1}` and network
 *   `10.77.{n}.0/24`, and a peer of its key.
 * * the relay: `CONNECT host:port` with `Proxy-Authorization: Bearer <route token>`. A token whose SHA-256 (lowercase
 *   hex) is no site's or user's gets 407 with `Watchpost-Refusal: token-revoked` when its site or user was removed,
 *   else `token-unknown`. A known token is piped to the target when that is on this machine (127.0.0.0/8,
 *   `localhost`, `::1`); any other target, or one that does not answer, gets 502.
 *
 * The app pins [certificateSHA256] (the SHA-256 of the DER certificate): it is the `Hub`'s certificate field, the
 * pin of `HubAPI(host, port, pin, token)` and of `HubRelay`. [tunnelPort] is only named in the description;
 * nothing listens there.
 */
class HubStandIn(
    private val adminToken: String,
    port: Int = 0,
    private val tunnelPort: Int = 51820,
) : AutoCloseable {
    private val certificate: X509Certificate
    private val server: ServerSocket
    private val open = Collections.synchronizedSet(mutableSetOf<Socket>())
    @Volatile private var closed = false

    /** Lowercase hex SHA-256 of the DER certificate: the pin the app checks. */
    val certificateSHA256: String

    /** The public half of a fresh X25519 key, standard Base64: the tunnel key the description names. */
    val tunnelKey: String

    /** The host the app connects to. */
    val host: String get() = "127.0.0.1"

    /** The bound port (admin API and relay alike). */
    val port: Int get() = server.localPort

    private val lock = Any()
    private val sites = LinkedHashMap<String, Site>()
    private val peers = LinkedHashMap<String, Peer>()
    private val revoked = mutableSetOf<String>()

    private class User(val name: String, val tokenSHA256: String, val added: Long)

    private class Site(
        val name: String,
        val publicKey: String,
        val tokenSHA256: String,
        val numbers: List<Int>,
        val users: MutableList<User> = mutableListOf(),
    )

    private class Peer(val publicKey: String, val allowedIPs: List<String>, val comment: String?)

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        certificate = selfSigned(keys.public.encoded) { tbs ->
            Signature.getInstance("SHA256withECDSA").run {
                initSign(keys.private)
                update(tbs)
                sign()
            }
        }
        certificateSHA256 = hex(MessageDigest.getInstance("SHA-256").digest(certificate.encoded))
        val tunnel = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded
        // The X.509 form of an X25519 key ends with the 32 raw bytes.
        tunnelKey = Base64.getEncoder().encodeToString(tunnel.copyOfRange(tunnel.size - 32, tunnel.size))

        val password = "stand-in".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("hub", keys.private, password, arrayOf(certificate))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val context = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = context.serverSocketFactory.createServerSocket()
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        Thread({ accept() }, "hub-stand-in").apply { isDaemon = true }.start()
    }

    private fun accept() {
        while (!closed) {
            val socket = try {
                server.accept()
            } catch (_: Exception) {
                break
            }
            open.add(socket)
            Thread({
                try {
                    serve(socket)
                } catch (_: Exception) {
                } finally {
                    open.remove(socket)
                    runCatching { socket.close() }
                }
            }, "hub-stand-in-connection").apply { isDaemon = true }.start()
        }
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val head = readHead(input) ?: return
        val lines = head.split("\r\n")
        val request = lines.first().split(" ").filter { it.isNotEmpty() }
        if (request.size != 3 || !request[2].startsWith("HTTP/")) {
            answer(output, 400, null)
            return
        }
        val headers = lines.drop(1).mapNotNull { line ->
            val colon = line.indexOf(':')
            if (colon <= 0) null else line.substring(0, colon).trim().lowercase() to line.substring(colon + 1).trim()
        }.toMap()
        if (request[0] == "CONNECT") {
            relay(socket, input, output, request[1], headers["proxy-authorization"])
            return
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = readBody(input, length)
        if (bearer(headers["authorization"]) != adminToken) {
            answer(output, 401, mapOf("error" to "bad token"))
            return
        }
        val (status, reply) = api(request[0], request[1].substringBefore('?'), body)
        answer(output, status, reply)
    }

    // ---- the relay ----------------------------------------------------------------------------------------------

    private fun relay(client: Socket, input: InputStream, output: OutputStream, target: String, authorization: String?) {
        val hash = bearer(authorization)?.let { sha256(it) }
        val refusal = synchronized(lock) {
            when {
                hash != null && known(hash) -> null
                hash != null && hash in revoked -> "token-revoked"
                else -> "token-unknown"
            }
        }
        if (refusal != null) {
            output.write(("HTTP/1.1 407 Proxy Authentication Required\r\nWatchpost-Refusal: $refusal\r\n" +
                "Content-Length: 0\r\nConnection: close\r\n\r\n").encodeToByteArray())
            output.flush()
            return
        }
        val colon = target.lastIndexOf(':')
        val host = (if (colon > 0) target.substring(0, colon) else "").removePrefix("[").removeSuffix("]")
        val port = if (colon > 0) target.substring(colon + 1).toIntOrNull() else null
        val device = if (port != null && port in 1..65535 && local(host)) {
            runCatching { Socket().apply { connect(InetSocketAddress(InetAddress.getByName(host), port), 5_000) } }.getOrNull()
        } else {
            null
        }
        if (device == null) {
            output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".encodeToByteArray())
            output.flush()
            return
        }
        open.add(device)
        try {
            output.write("HTTP/1.1 200 Connection Established\r\n\r\n".encodeToByteArray())
            output.flush()
            val upstream = Thread({
                runCatching { pipe(input, device.getOutputStream()) }
                // The app has let go: the device's side ends too.
                runCatching { device.close() }
            }, "hub-stand-in-pipe").apply { isDaemon = true }
            upstream.start()
            runCatching { pipe(device.getInputStream(), output) }
            runCatching { client.close() }
            upstream.join(5_000)
        } finally {
            open.remove(device)
            runCatching { device.close() }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream) {
        val buffer = ByteArray(16384)
        while (true) {
            val n = from.read(buffer)
            if (n < 0) return
            to.write(buffer, 0, n)
            to.flush()
        }
    }

    /** A target on this machine, judged by its text alone (no name is looked up but `localhost`). */
    private fun local(host: String): Boolean {
        if (host == "localhost" || host == "::1") return true
        val parts = host.split(".")
        return parts.size == 4 && parts[0] == "127" && parts.all { part -> part.toIntOrNull()?.takeIf { it in 0..255 } != null }
    }

    private fun known(hash: String): Boolean =
        sites.values.any { site -> site.tokenSHA256 == hash || site.users.any { it.tokenSHA256 == hash } }

    // ---- the admin API ------------------------------------------------------------------------------------------

    private fun api(method: String, path: String, body: ByteArray): Pair<Int, Any?> {
        val raw = path.removePrefix("/")
        val parts = (if (raw.isEmpty()) emptyList() else raw.split("/")).map { decode(it) ?: return 400 to mapOf("error" to "bad path") }
        return synchronized(lock) {
            when {
                parts.isEmpty() && method == "GET" -> 200 to description()
                parts == listOf("sites") && method == "GET" -> 200 to sites.values.map { json(it) }
                parts == listOf("sites") && method == "POST" -> place(Json.parse(body) as? Map<*, *>)
                parts.size == 2 && parts[0] == "sites" && method == "DELETE" -> removeSite(parts[1])
                parts.size == 3 && parts[0] == "sites" && parts[2] == "users" && method == "POST" ->
                    addUser(parts[1], Json.parse(body) as? Map<*, *>)
                parts.size == 4 && parts[0] == "sites" && parts[2] == "users" && method == "DELETE" ->
                    removeUser(parts[1], parts[3])
                parts == listOf("peers") && method == "GET" -> 200 to peers.values.map { json(it) }
                parts.size == 2 && parts[0] == "peers" && method == "DELETE" -> {
                    val peer = peers.remove(parts[1]) ?: return@synchronized 404 to mapOf("error" to "no such peer")
                    200 to mapOf("removed" to peer.publicKey)
                }
                else -> 404 to null
            }
        }
    }

    private fun description(): Map<String, Any?> = mapOf(
        "relayPort" to port, "certificate" to certificateSHA256,
        "tunnelPort" to tunnelPort, "tunnelKey" to tunnelKey, "host" to host,
    )

    private fun place(request: Map<*, *>?): Pair<Int, Any?> {
        val name = (request?.get("name") as? String)?.takeIf { it.isNotEmpty() && '/' !in it }
        val publicKey = (request?.get("publicKey") as? String)?.takeIf { it.isNotEmpty() }
        val token = (request?.get("tokenSHA256") as? String)?.lowercase()?.takeIf { isHash(it) }
        if (request == null || name == null || publicKey == null || token == null) {
            return 400 to mapOf("error" to "name, publicKey and tokenSHA256 are needed")
        }
        if (name in sites) return 409 to mapOf("error" to "a site of that name exists")
        val asked = (request["numbers"] as? List<*>)?.map { (it as? Double)?.toInt() ?: return 400 to mapOf("error" to "bad numbers") }
            ?: (request["number"] as? Double)?.let { listOf(it.toInt()) }
            ?: emptyList()
        val count = maxOf((request["networks"] as? Double)?.toInt() ?: 1, asked.size)
        val taken = sites.values.flatMap { it.numbers }.toSet()
        if (asked.any { it !in NUMBERS || it in taken } || asked.toSet().size != asked.size) {
            return 409 to mapOf("error" to "number taken")
        }
        val numbers = asked + NUMBERS.filter { it !in taken && it !in asked }.take(count - asked.size)
        if (numbers.size < count) return 409 to mapOf("error" to "no free number")
        val site = Site(name, publicKey, token, numbers)
        sites[name] = site
        revoked.remove(token)
        peers[publicKey] = Peer(publicKey, listOf("${address(numbers[0])}/32") + numbers.map { network(it) }, name)
        return 200 to mapOf("site" to json(site), "hub" to description())
    }

    private fun removeSite(name: String): Pair<Int, Any?> {
        val site = sites.remove(name) ?: return 404 to mapOf("error" to "no such site")
        revoked.add(site.tokenSHA256)
        site.users.forEach { revoked.add(it.tokenSHA256) }
        peers.remove(site.publicKey)
        return 200 to mapOf("removed" to name)
    }

    private fun addUser(siteName: String, request: Map<*, *>?): Pair<Int, Any?> {
        val site = sites[siteName] ?: return 404 to mapOf("error" to "no such site")
        val name = (request?.get("name") as? String)?.takeIf { it.isNotEmpty() && '/' !in it }
        val token = (request?.get("tokenSHA256") as? String)?.lowercase()?.takeIf { isHash(it) }
        if (name == null || token == null) return 400 to mapOf("error" to "name and tokenSHA256 are needed")
        site.users.firstOrNull { it.name == name }?.let { old ->
            site.users.remove(old)
            revoked.add(old.tokenSHA256)
        }
        site.users.add(User(name, token, System.currentTimeMillis() / 1000))
        revoked.remove(token)
        return 200 to mapOf("site" to json(site))
    }

    private fun removeUser(siteName: String, name: String): Pair<Int, Any?> {
        val site = sites[siteName] ?: return 404 to mapOf("error" to "no such site")
        val user = site.users.firstOrNull { it.name == name } ?: return 404 to mapOf("error" to "no such user")
        site.users.remove(user)
        revoked.add(user.tokenSHA256)
        return 200 to mapOf("site" to json(site))
    }

    private fun json(site: Site): Map<String, Any?> = mapOf(
        "name" to site.name, "publicKey" to site.publicKey,
        "address" to address(site.numbers[0]), "network" to network(site.numbers[0]), "number" to site.numbers[0],
        "networks" to site.numbers.map { network(it) }, "numbers" to site.numbers,
        // No tunnel runs here, so no site ever handshakes.
        "handshake" to 0,
        "users" to site.users.map { mapOf("name" to it.name, "added" to it.added) },
    )

    private fun json(peer: Peer): Map<String, Any?> = mapOf(
        "publicKey" to peer.publicKey, "allowedIPs" to peer.allowedIPs, "comment" to peer.comment, "handshake" to 0,
    )

    // ---- HTTP ---------------------------------------------------------------------------------------------------

    private fun readHead(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        var last = 0
        while (out.size() < 16384) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            last = (last shl 8) or b
            if (last == 0x0d0a0d0a) return out.toByteArray().decodeToString().removeSuffix("\r\n\r\n")
        }
        return null
    }

    private fun readBody(input: InputStream, length: Int): ByteArray {
        val body = ByteArray(length.coerceIn(0, 1 shl 20))
        var read = 0
        while (read < body.size) {
            val n = input.read(body, read, body.size - read)
            if (n < 0) break
            read += n
        }
        return body.copyOf(read)
    }

    private fun answer(output: OutputStream, status: Int, reply: Any?) {
        val body = if (reply == null) ByteArray(0) else Json.write(reply).encodeToByteArray()
        val head = "HTTP/1.1 $status ${REASONS[status] ?: "Status"}\r\n" +
            (if (reply == null) "" else "Content-Type: application/json\r\n") +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        output.write(head.encodeToByteArray() + body)
        output.flush()
    }

    private fun bearer(header: String?): String? =
        header?.takeIf { it.length > 7 && it.substring(0, 7).equals("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    override fun close() {
        closed = true
        runCatching { server.close() }
        synchronized(open) { open.toList() }.forEach { runCatching { it.close() } }
    }

    /** A small JSON reader and writer for the bodies above: objects, arrays, strings, numbers (as Double), booleans, null. */
    private object Json {
        fun parse(data: ByteArray): Any? = runCatching {
            val reader = Reader(data.decodeToString())
            val value = reader.value()
            reader.space()
            if (reader.i != reader.s.length) null else value
        }.getOrNull()

        private class Reader(val s: String) {
            var i = 0

            fun space() {
                while (i < s.length && s[i] in " \t\r\n") i++
            }

            fun value(): Any? {
                space()
                return when (s[i]) {
                    '{' -> members()
                    '[' -> items()
                    '"' -> string()
                    't' -> word("true", true)
                    'f' -> word("false", false)
                    'n' -> word("null", null)
                    else -> {
                        val start = i
                        while (i < s.length && s[i] in "+-0123456789.eE") i++
                        s.substring(start, i).toDouble()
                    }
                }
            }

            private fun members(): Map<String, Any?> {
                i++
                val map = LinkedHashMap<String, Any?>()
                space()
                if (s[i] == '}') {
                    i++
                    return map
                }
                while (true) {
                    space()
                    val key = value() as String
                    space()
                    require(s[i++] == ':')
                    map[key] = value()
                    space()
                    if (s[i] != ',') break
                    i++
                }
                require(s[i++] == '}')
                return map
            }

            private fun items(): List<Any?> {
                i++
                val list = mutableListOf<Any?>()
                space()
                if (s[i] == ']') {
                    i++
                    return list
                }
                while (true) {
                    list.add(value())
                    space()
                    if (s[i] != ',') break
                    i++
                }
                require(s[i++] == ']')
                return list
            }

            private fun word(text: String, value: Any?): Any? {
                require(s.startsWith(text, i))
                i += text.length
                return value
            }

            private fun string(): String {
                i++
                val out = StringBuilder()
                while (true) {
                    val c = s[i++]
                    when (c) {
                        '"' -> return out.toString()
                        '\\' -> when (val e = s[i++]) {
                            'n' -> out.append('\n')
                            't' -> out.append('\t')
                            'r' -> out.append('\r')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'u' -> { out.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            else -> out.append(e)
                        }
                        else -> out.append(c)
                    }
                }
            }
        }

        fun write(value: Any?): String = when (value) {
            null -> "null"
            is String -> buildString {
                append('"')
                for (c in value) {
                    when {
                        c == '"' -> append("\\\"")
                        c == '\\' -> append("\\\\")
                        c < ' ' -> append("\\u%04x".format(c.code))
                        else -> append(c)
                    }
                }
                append('"')
            }
            is Boolean, is Int, is Long -> value.toString()
            is Map<*, *> -> value.entries.filter { it.value != null }
                .joinToString(",", "{", "}") { write(it.key.toString()) + ":" + write(it.value) }
            is List<*> -> value.joinToString(",", "[", "]") { write(it) }
            else -> value.toString()
        }
    }

    private companion object {
        val NUMBERS = 1..253
        val REASONS = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found", 409 to "Conflict")

        fun address(number: Int) = "10.77.0.${number + 1}"
        fun network(number: Int) = "10.77.$number.0/24"

        fun isHash(text: String) = text.length == 64 && text.all { it in '0'..'9' || it in 'a'..'f' }

        fun sha256(text: String): String = hex(MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()))

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /** Percent-escapes undone byte by byte as UTF-8; null for a broken escape. */
        fun decode(part: String): String? {
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < part.length) {
                if (part[i] == '%') {
                    val byte = part.substring(i + 1, minOf(i + 3, part.length)).takeIf { it.length == 2 }?.toIntOrNull(16) ?: return null
                    out.write(byte)
                    i += 3
                } else {
                    out.write(part.substring(i, i + 1).encodeToByteArray())
                    i++
                }
            }
            return out.toByteArray().decodeToString()
        }

        /**
         * A self-signed X.509 v3 certificate (CN "Watchpost hub stand-in", valid from a day ago for a year,
         * ecdsa-with-SHA256) around [publicKey] (its X.509 SubjectPublicKeyInfo), written in DER by hand.
         */
        fun selfSigned(publicKey: ByteArray, sign: (ByteArray) -> ByteArray): X509Certificate {
            val algorithm = der(0x30, oid(1, 2, 840, 10045, 4, 3, 2))
            val name = der(0x30, der(0x31, der(0x30, oid(2, 5, 4, 3) + der(0x0c, "Watchpost hub stand-in".encodeToByteArray()))))
            val time = SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            val now = System.currentTimeMillis()
            val validity = der(0x30,
                der(0x17, time.format(Date(now - 86_400_000L)).encodeToByteArray()) +
                    der(0x17, time.format(Date(now + 365L * 86_400_000L)).encodeToByteArray()))
            val serial = der(0x02, BigInteger(63, SecureRandom()).add(BigInteger.ONE).toByteArray())
            val tbs = der(0x30, der(0xa0, der(0x02, byteArrayOf(2))) + serial + algorithm + name + validity + name + publicKey)
            val der = der(0x30, tbs + algorithm + der(0x03, byteArrayOf(0) + sign(tbs)))
            return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        }

        fun der(tag: Int, content: ByteArray): ByteArray {
            val n = content.size
            val length = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + content
        }

        fun oid(vararg arcs: Int): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(arcs[0] * 40 + arcs[1])
            for (arc in arcs.drop(2)) {
                var groups = listOf(arc and 0x7f)
                var rest = arc ushr 7
                while (rest > 0) {
                    groups = listOf((rest and 0x7f) or 0x80) + groups
                    rest = rest ushr 7
                }
                groups.forEach { out.write(it) }
            }
            return der(0x06, out.toByteArray())
        }
    }
}
