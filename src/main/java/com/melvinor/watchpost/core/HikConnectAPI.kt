package com.melvinor.watchpost.core

import kotlinx.coroutines.withContext

/**
 * The HTTPS API of the Hik-Connect cloud: sign-in, the device list, the key of the P2P servers
 * and the ISAPI pass-through to a device. Sign-in goes to [loginDomain]; the cloud answers with
 * the domain of the account's region, and every later request goes there (the session's
 * apiDomain). Replies are JSON with a `meta` block whose code 200 means success.
 */
class HikConnectAPI {
    /** Identifies this client to the cloud; any hex string is taken. */
    private val featureCode = newUUID().replace("-", "").lowercase()

    /**
     * One request with the session; [jsonBody], when given, is sent as JSON. A 401 throws
     * [HikConnectError.SessionExpired] and no answer [HikConnectError.NoAnswer]; every other reply
     * is returned for the caller to check.
     */
    suspend fun request(
        method: String,
        path: String,
        domain: String,
        sessionID: String,
        query: List<Pair<String, String>> = emptyList(),
        jsonBody: JSONValue? = null,
        headers: List<Pair<String, String>> = emptyList(),
    ): JSONValue {
        val body = jsonBody?.jsonString?.encodeToByteArray()
        return send(method, url(domain, path, query), sessionID, headers, body, body?.let { "application/json" })
    }

    /** A request whose fields go form-encoded in the body. */
    private suspend fun form(
        method: String,
        path: String,
        domain: String,
        sessionID: String,
        fields: List<Pair<String, String>>,
    ): JSONValue = send(
        method, url(domain, path, emptyList()), sessionID, emptyList(),
        formEncoded(fields).encodeToByteArray(), "application/x-www-form-urlencoded",
    )

    private suspend fun send(
        method: String,
        url: String,
        sessionID: String,
        headers: List<Pair<String, String>>,
        body: ByteArray?,
        contentType: String?,
    ): JSONValue {
        val all = linkedMapOf("clientType" to clientType, "featureCode" to featureCode)
        if (sessionID.isNotEmpty()) all["sessionId"] = sessionID
        contentType?.let { all["Content-Type"] = it }
        for ((name, value) in headers) all[name] = value
        // A POST without a body still sends an empty one.
        val payload = body ?: if (method == "POST") ByteArray(0) else null
        val reply = try {
            withContext(platformIO) { PlatformHTTP.request(method, url, all, payload, timeoutMillis) }
        } catch (_: TCPError) {
            throw HikConnectError.NoAnswer
        }
        if (reply.status == 401) throw HikConnectError.SessionExpired
        return JSONValue.parse(reply.body) ?: throw HikConnectError.Refused(reply.status, "")
    }

    /**
     * Signs in. A reply naming another region (1100) is followed to that region's domain; the
     * session keeps the domain that answered.
     */
    suspend fun login(account: String, password: String): HikConnectSession {
        var domain = loginDomain
        repeat(3) {
            val json = form(
                "POST", "/v3/users/login/v2", domain, "",
                listOf(
                    "account" to account,
                    "password" to PlatformDigest.md5(password.encodeToByteArray()).hex(),
                    "featureCode" to featureCode,
                ),
            )
            val area = json["loginArea"]?.get("apiDomain")?.string?.takeIf { it.isNotEmpty() }
            if (json["meta"]?.get("code").wholeOrText == 1100 && area != null) {
                domain = area
                return@repeat
            }
            check(json)
            val session = json["loginSession"]
            return HikConnectSession(
                sessionID = session?.get("sessionId")?.string ?: throw HikConnectError.Refused(200, ""),
                refreshID = session?.get("rfSessionId")?.string ?: "",
                apiDomain = area ?: domain,
            )
        }
        throw HikConnectError.Refused(1100, "")
    }

    /** A new session from the refresh ID of [session], in the same region. */
    suspend fun refresh(session: HikConnectSession): HikConnectSession {
        val json = form(
            "PUT", "/v3/apigateway/login", session.apiDomain, "",
            listOf("refreshSessionId" to session.refreshID, "featureCode" to featureCode),
        )
        check(json)
        val info = json["sessionInfo"]
        return HikConnectSession(
            sessionID = info?.get("sessionId")?.string ?: throw HikConnectError.SessionExpired,
            refreshID = info?.get("refreshSessionId")?.string ?: session.refreshID,
            apiDomain = session.apiDomain,
        )
    }

    /** Every device of the account, page by page, each with its cameras. */
    suspend fun devices(session: HikConnectSession): List<HikConnectDevice> {
        val out = mutableListOf<HikConnectDevice>()
        var offset = 0
        while (true) {
            val json = request(
                "GET",
                "/v3/userdevices/v1/devices/pagelist?groupId=-1&limit=$pageSize&offset=$offset" +
                    "&filter=CONNECTION,STATUS,P2P,KMS",
                session.apiDomain, session.sessionID,
            )
            check(json)
            val infos = json["deviceInfos"]?.array ?: emptyList()
            for (info in infos) {
                val serial = info["deviceSerial"]?.string ?: continue
                out += device(info, json, cameras(session, serial))
            }
            if (infos.isEmpty() || json["page"]?.get("hasNext")?.bool != true) break
            offset += pageSize
        }
        return out
    }

    private suspend fun cameras(session: HikConnectSession, serial: String): List<HikConnectDevice.Channel> {
        val json = request(
            "GET", "/v3/userdevices/v1/cameras/info?deviceSerial=${percentEncoded(serial)}",
            session.apiDomain, session.sessionID,
        )
        check(json)
        return (json["cameraInfos"]?.array ?: emptyList()).mapNotNull { camera ->
            HikConnectDevice.Channel(
                number = camera["channelNo"].wholeOrText ?: return@mapNotNull null,
                name = camera["cameraName"]?.string ?: "",
            )
        }
    }

    /** The key and addresses of the P2P servers the stream sets up through. */
    suspend fun serverKey(session: HikConnectSession): HikConnectServerKey {
        val json = request("POST", "/api/p2p/configurations", session.apiDomain, session.sessionID)
        checkShareList(json)
        return serverKey(json) ?: throw HikConnectError.Refused(0, "")
    }

    /** One ISAPI request carried to the device by the cloud; the device's reply as bytes. */
    suspend fun isapi(
        session: HikConnectSession,
        serial: String,
        method: String,
        path: String,
        body: String,
    ): ByteArray {
        val apiData = if (body.isEmpty()) "$method $path" else "$method $path\r\n$body"
        val json = form(
            "POST", "/v3/userdevices/v1/isapi", session.apiDomain, session.sessionID,
            listOf("apiKey" to isapiKey, "channelNo" to "1", "deviceSerial" to serial, "apiData" to apiData),
        )
        check(json)
        return (json["data"]?.string ?: "").encodeToByteArray()
    }

    companion object {
        /** Where sign-in starts, and the scheme of every request; a test points these at a local stand-in. */
        @Volatile var loginDomain = "api.hik-connect.com"
        @Volatile var scheme = "https"

        private const val clientType = "55"
        private const val isapiKey = "100044"
        private const val pageSize = 50
        private const val timeoutMillis = 20_000

        /** Percent-encodes a query value; only RFC 3986 unreserved characters stay as they are. */
        fun percentEncoded(text: String): String = RTSPURL.percentEncoded(text)

        internal fun formEncoded(fields: List<Pair<String, String>>): String =
            fields.joinToString("&") { (name, value) -> "${percentEncoded(name)}=${percentEncoded(value)}" }

        internal fun url(domain: String, path: String, query: List<Pair<String, String>>): String {
            val base = "$scheme://$domain$path"
            if (query.isEmpty()) return base
            return base + (if ('?' in path) "&" else "?") + formEncoded(query)
        }

        /** Throws unless `meta.code` is 200; a missing meta or code counts as 0. */
        fun check(json: JSONValue) {
            val meta = json["meta"]
            val code = meta?.get("code").wholeOrText ?: 0
            if (code == 200) return
            throw error(code, meta?.get("message")?.string ?: "")
        }

        internal fun error(code: Int, message: String): HikConnectError = when (code) {
            401 -> HikConnectError.SessionExpired
            1013, 1014 -> HikConnectError.BadCredentials
            1015 -> HikConnectError.Captcha
            2003 -> HikConnectError.Offline
            else -> HikConnectError.Refused(code, message)
        }

        /** A device of the page list, with its entries in the status, connection, P2P and KMS maps. */
        internal fun device(
            info: JSONValue,
            page: JSONValue,
            channels: List<HikConnectDevice.Channel>,
        ): HikConnectDevice {
            val serial = info["deviceSerial"]?.string ?: ""
            val status = page["statusInfos"]?.get(serial)
            val connection = page["connectionInfos"]?.get(serial)
            val kms = page["kmsInfos"]?.get(serial)
            return HikConnectDevice(
                serial = serial,
                name = info["name"]?.string ?: "",
                model = info["deviceType"]?.string ?: "",
                online = status?.get("globalStatus").wholeOrText == 1,
                encrypted = status?.get("isEncrypt").wholeOrText == 1,
                channels = channels,
                servers = addresses(page["p2pInfos"]?.get(serial)),
                linkKey = kms?.get("secretKey")?.string ?: "",
                keyVersion = kms?.get("version").wholeOrText ?: 0,
                address = connection?.get("netIp")?.string ?: "",
                localAddress = connection?.get("localIp")?.string ?: "",
                streamPort = connection?.get("netStreamPort").wholeOrText ?: 0,
                firmware = info["version"]?.string ?: "",
            )
        }

        /** The secret comes as text of 32 signed bytes in brackets: "[12,-3,...]". */
        internal fun serverKey(json: JSONValue): HikConnectServerKey? {
            val secret = json["secret"] ?: return null
            val text = secret["data"]?.string ?: return null
            val bytes = text.trim().removePrefix("[").removeSuffix("]").split(',').map {
                it.trim().toIntOrNull()?.toByte() ?: return null
            }
            return HikConnectServerKey(
                key = bytes.toByteArray(),
                saltIndex = secret["saltIndex"].wholeOrText ?: 0,
                saltVersion = secret["version"].wholeOrText ?: 0,
                servers = addresses(json["serverInfos"]),
            )
        }

        /** Entries of `ip` and `port`; ones lacking either are skipped. */
        private fun addresses(list: JSONValue?): List<CloudAddress> =
            (list?.array ?: emptyList()).mapNotNull { entry ->
                CloudAddress(
                    entry["ip"]?.string ?: return@mapNotNull null,
                    entry["port"].wholeOrText ?: return@mapNotNull null,
                )
            }
    }
}
