// A plain stand-in for the Hik-Connect cloud's HTTP API (sign-in with its region redirect, session refresh, the
// device list and sharing) that lets the app's code (HikConnectAPI, HikConnectAccount) run in tests and the start;
// not the real cloud. Its P2P stream servers are not stood in for.
package com.melvinor.watchpost.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Plain HTTP on 127.0.0.1. Sign-in is asked at [domain]; every account lives in the region [region] (the same
 * server under another name), so a sign-in asked elsewhere is answered with code 1100 and the region's domain,
 * and only there is the password (sent as its MD5 in hex) checked. Sessions are tokens whose middle part carries
 * the account id (`aud`) and expiry (`exp`); a refresh ID gives a new session once. All state is in memory.
 */
class HikConnectStandIn(port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The bound port. */
    val port: Int = server.address.port

    /** Where the app's sign-in is pointed. */
    val domain: String get() = "127.0.0.1:$port"

    /** The accounts' region: the API domain the app is sent on to. */
    val region: String get() = "localhost:$port"

    /** How long a new session lasts, in seconds. */
    @Volatile
    var sessionSeconds: Long = 3600

    private class Account(val id: Int, val login: String, var passwordMD5: String)
    private class Device(val owner: String, val serial: String, val name: String, val model: String, val cameras: List<String>, val online: Boolean)
    private class Grant(
        val id: Int, val from: String, val to: String, val serial: String,
        var permission: Int, var cameras: List<Pair<Int, Int>>, var remark: String,
        var status: String, val created: Long,
    )
    private class Session(val login: String, val expires: Long)

    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val devices = LinkedHashMap<String, Device>()
    private val grants = ArrayList<Grant>()
    private val sessions = HashMap<String, Session>()
    private val refreshIDs = HashMap<String, String>()
    private var lastID = 0

    init {
        server.createContext("/") { exchange ->
            val (status, reply) = try {
                synchronized(lock) { route(exchange) }
            } catch (e: Exception) {
                400 to mapOf("meta" to mapOf("code" to 400, "message" to (e.message ?: "")))
            }
            val bytes = Json.write(reply).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    fun addAccount(login: String, password: String) = synchronized(lock) {
        accounts[login] = Account(++lastID, login, md5(password))
    }

    /** A device in [owner]'s account with one camera per name (channels numbered from 1). */
    fun addDevice(owner: String, serial: String, name: String, model: String, cameras: List<String>, online: Boolean = true) =
        synchronized(lock) { devices[serial] = Device(owner, serial, name, model, cameras, online) }

    private fun route(exchange: HttpExchange): Pair<Int, Any?> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        val query = form(exchange.requestURI.rawQuery ?: "")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val host = exchange.requestHeaders.getFirst("Host") ?: ""
        when (method to path) {
            "POST" to "/v3/users/login/v2" -> return 200 to login(form(body), host)
            "PUT" to "/v3/apigateway/login" -> return 200 to refresh(form(body))
        }
        val session = sessions[exchange.requestHeaders.getFirst("sessionId") ?: ""]
        if (session == null || session.expires <= now()) return 401 to meta(401, "session expired")
        val login = session.login
        return 200 to when (method to path) {
            "GET" to "/v3/userdevices/v1/devices/pagelist" -> pageList(login, query)
            "GET" to "/v3/userdevices/v1/cameras/info" -> cameraInfo(login, query["deviceSerial"] ?: "")
            "POST" to "/api/mobile/share/list" -> shareList(login)
            "POST" to "/v3/share/v2/batchApply" -> give(login, Json.parse(body))
            "POST" to "/api/mobile/share/delete" -> revoke(login, query["shareId"]?.toIntOrNull())
            "POST" to "/api/device/share/news" -> invitations(login)
            "POST" to "/customer/proxy/hc/hcxperm/v1/common/share/accept" -> accept(login, Json.parse(body))
            else -> meta(404, "no such route")
        }
    }

    private fun login(fields: Map<String, String>, host: String): Any? {
        val account = accounts[fields["account"] ?: ""] ?: return meta(1013, "no such account")
        if (!host.equals(region, ignoreCase = true))
            return meta(1100, "another region") + ("loginArea" to mapOf("apiDomain" to region))
        if (!account.passwordMD5.equals(fields["password"] ?: "", ignoreCase = true)) return meta(1014, "wrong password")
        val (sessionID, refreshID) = newSession(account)
        return meta(200, "") +
            ("loginSession" to mapOf("sessionId" to sessionID, "rfSessionId" to refreshID)) +
            ("loginArea" to mapOf("apiDomain" to region))
    }

    private fun refresh(fields: Map<String, String>): Any? {
        val login = refreshIDs.remove(fields["refreshSessionId"] ?: "") ?: return meta(401, "unknown refresh ID")
        val (sessionID, refreshID) = newSession(accounts.getValue(login))
        return meta(200, "") + ("sessionInfo" to mapOf("sessionId" to sessionID, "refreshSessionId" to refreshID))
    }

    private fun newSession(account: Account): Pair<String, String> {
        val expires = now() + sessionSeconds
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val claims = Json.write(mapOf("aud" to account.id.toString(), "exp" to expires))
        // The session ID has the three dot-separated base64url parts of a JWT (RFC 7519), but it
        // is not a valid unsecured JWT: in one of those, with alg none, the third part is empty.
        // Here the third part is the base64url of a random UUID, so two sessions for the same
        // account and expiry still get different IDs.
        val sessionID = listOf("""{"alg":"none"}""", claims, UUID.randomUUID().toString())
            .joinToString(".") { b64.encodeToString(it.toByteArray()) }
        val refreshID = UUID.randomUUID().toString()
        sessions[sessionID] = Session(account.login, expires)
        refreshIDs[refreshID] = account.login
        return sessionID to refreshID
    }

    /** The devices [login] sees: its own, then those shared to it and accepted, with the cameras granted. */
    private fun visible(login: String): List<Pair<Device, List<Int>>> {
        val own = devices.values.filter { it.owner == login }.map { d -> d to d.cameras.indices.map { it + 1 } }
        val shared = grants.filter { it.to == login && it.status == "AGREE" }.mapNotNull { g ->
            devices[g.serial]?.let { d -> d to g.cameras.filter { it.second != 0 }.map { it.first } }
        }
        return own + shared
    }

    private fun pageList(login: String, query: Map<String, String>): Any? {
        val all = visible(login)
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 10
        val page = all.drop(offset).take(limit).map { it.first }
        return meta(200, "") + mapOf(
            "page" to mapOf("offset" to offset, "limit" to limit, "totalResults" to all.size, "hasNext" to (offset + limit < all.size)),
            "deviceInfos" to page.map { mapOf("deviceSerial" to it.serial, "name" to it.name, "deviceType" to it.model) },
            "statusInfos" to page.associate { it.serial to mapOf("globalStatus" to if (it.online) 1 else 0, "isEncrypt" to 0) },
        )
    }

    private fun cameraInfo(login: String, serial: String): Any? {
        val (device, channels) = visible(login).firstOrNull { it.first.serial == serial } ?: return meta(403, "not your device")
        return meta(200, "") + ("cameraInfos" to channels.map { mapOf("channelNo" to it, "cameraName" to device.cameras.getOrElse(it - 1) { "" }) })
    }

    /** What [login] has shared, one entry per receiving account (its id is the share's id). */
    private fun shareList(login: String): Any? {
        val byAccount = grants.filter { it.from == login }.groupBy { it.to }
        return mapOf("resultCode" to "0", "shareInfos" to byAccount.map { (to, list) ->
            mapOf(
                "id" to accounts.getValue(to).id,
                "shareAccount" to to,
                "shareUserRemark" to list.last().remark,
                "shareDevices" to list.map { g ->
                    val d = devices.getValue(g.serial)
                    mapOf(
                        "subSerial" to g.serial, "devName" to d.name, "devType" to d.model,
                        "permission" to g.permission, "status" to g.status, "createTime" to g.created,
                        "shareCameras" to g.cameras.map { (c, p) -> mapOf("channelNo" to c, "permission" to p) },
                    )
                },
            )
        })
    }

    private fun give(login: String, body: Any?): Any? {
        val content = ArrayList<Map<String, Any?>>()
        for (offer in body as? List<*> ?: emptyList<Any?>()) {
            offer as? Map<*, *> ?: continue
            val to = (offer["email"] ?: offer["phone"]) as? String ?: ""
            val remark = offer["remark"] as? String ?: ""
            for (info in offer["shareDeviceInfos"] as? List<*> ?: emptyList<Any?>()) {
                info as? Map<*, *> ?: continue
                val serial = info["subSerial"] as? String ?: ""
                val problem = when {
                    to !in accounts || to == login -> "no such account to share with"
                    devices[serial]?.owner != login -> "not your device"
                    else -> null
                }
                if (problem != null) {
                    content += mapOf("subSerial" to serial, "code" to "404", "message" to problem)
                    continue
                }
                val permission = (info["permission"] as? Number)?.toInt() ?: 0
                val cameras = (info["shareCameras"] as? List<*> ?: emptyList<Any?>()).mapNotNull { c ->
                    c as? Map<*, *> ?: return@mapNotNull null
                    val channel = (c["channelNo"] as? Number)?.toInt() ?: return@mapNotNull null
                    channel to ((c["permission"] as? Number)?.toInt() ?: 0)
                }
                val existing = grants.firstOrNull { it.from == login && it.to == to && it.serial == serial }
                if (existing != null) {
                    existing.permission = permission; existing.cameras = cameras; existing.remark = remark
                } else {
                    grants += Grant(++lastID, login, to, serial, permission, cameras, remark, "WAIT", System.currentTimeMillis())
                }
                content += mapOf("subSerial" to serial, "code" to "0")
            }
        }
        return meta(200, "") + ("content" to content)
    }

    private fun revoke(login: String, shareID: Int?): Any? {
        val to = accounts.values.firstOrNull { it.id == shareID }?.login
        if (to == null || !grants.removeAll { it.from == login && it.to == to })
            return mapOf("resultCode" to "404", "resultDes" to "no such share")
        return mapOf("resultCode" to "0")
    }

    private fun invitations(login: String): Any? =
        mapOf("resultCode" to "0", "shareInfos" to grants.filter { it.to == login && it.status == "WAIT" }.map { g ->
            mapOf("shareId" to g.id, "subSerial" to g.serial, "owner" to g.from, "devName" to (devices[g.serial]?.name ?: ""))
        })

    private fun accept(login: String, body: Any?): Any? {
        val id = ((body as? Map<*, *>)?.get("shareId") as? Number)?.toInt()
        val grant = grants.firstOrNull { it.id == id && it.to == login && it.status == "WAIT" }
            ?: return mapOf("errorCode" to 404, "message" to "no such invitation")
        grant.status = "AGREE"
        return mapOf("errorCode" to 0, "message" to "")
    }

    private companion object {
        fun meta(code: Int, message: String): Map<String, Any?> = mapOf("meta" to mapOf("code" to code, "message" to message))

        fun now(): Long = System.currentTimeMillis() / 1000

        fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        fun form(text: String): Map<String, String> =
            text.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val (name, value) = (pair.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
    }

    /** Just enough JSON for the bodies the app sends and the replies it reads. */
    private object Json {
        fun write(v: Any?): String = when (v) {
            null -> "null"
            is String -> buildString {
                append('"')
                for (c in v) when {
                    c == '"' || c == '\\' -> append('\\').append(c)
                    c < ' ' -> append("\\u%04x".format(c.code))
                    else -> append(c)
                }
                append('"')
            }
            is Number, is Boolean -> v.toString()
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { (k, x) -> write(k.toString()) + ":" + write(x) }
            is List<*> -> v.joinToString(",", "[", "]") { write(it) }
            else -> write(v.toString())
        }

        fun parse(text: String): Any? = Reader(text).run { value().also { space(); require(at == s.length) } }

        private class Reader(val s: String) {
            var at = 0
            fun space() { while (at < s.length && s[at].isWhitespace()) at++ }
            fun value(): Any? {
                space()
                require(at < s.length) { "JSON ends early" }
                return when (s[at]) {
                    '{' -> {
                        at++
                        val out = LinkedHashMap<String, Any?>()
                        space()
                        if (s[at] == '}') { at++; return out }
                        while (true) {
                            space()
                            val key = value() as? String ?: throw IllegalArgumentException("JSON key")
                            space(); expect(':')
                            out[key] = value()
                            space()
                            if (s[at++] == '}') break
                            require(s[at - 1] == ',') { "JSON object" }
                        }
                        out
                    }
                    '[' -> {
                        at++
                        val out = ArrayList<Any?>()
                        space()
                        if (s[at] == ']') { at++; return out }
                        while (true) {
                            out += value()
                            space()
                            if (s[at++] == ']') break
                            require(s[at - 1] == ',') { "JSON array" }
                        }
                        out
                    }
                    '"' -> {
                        at++
                        val out = StringBuilder()
                        while (s[at] != '"') {
                            if (s[at] == '\\') {
                                at++
                                when (val e = s[at]) {
                                    'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                                    'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                                    'u' -> { out.append(s.substring(at + 1, at + 5).toInt(16).toChar()); at += 4 }
                                    else -> out.append(e)
                                }
                            } else out.append(s[at])
                            at++
                        }
                        at++
                        out.toString()
                    }
                    't' -> word("true", true)
                    'f' -> word("false", false)
                    'n' -> word("null", null)
                    else -> {
                        val start = at
                        while (at < s.length && s[at] in "+-0123456789.eE") at++
                        val n = s.substring(start, at)
                        n.toLongOrNull() ?: n.toDoubleOrNull() ?: throw IllegalArgumentException("JSON number")
                    }
                }
            }
            fun expect(c: Char) { require(s[at] == c) { "JSON expects $c" }; at++ }
            fun word(w: String, v: Any?): Any? { require(s.startsWith(w, at)) { "JSON word" }; at += w.length; return v }
        }
    }
}
