// A plain stand-in for an ISAPI-style HTTP camera or recorder (Hikvision-like): identity, channels, clock, settings
// blocks, a recordings search over an in-memory list, disks, accounts, reboot and the alert stream, behind Digest
// logins, so the app's code can run in tests and the start; not a real device. Its video is the RTSP stand-in's.
package com.melvinor.watchpost.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Listens on 127.0.0.1:[port] (0 = any free port; [port] then reads the bound one) and answers `/ISAPI/...` as a
 * camera (`deviceType` IPCamera, one channel) or, with [recorder], as a recorder of [channelCount] IP channels.
 * Every `/ISAPI` request needs a right Digest answer (MD5 or SHA-256, qop=auth) for one of the device's accounts,
 * at first [user]/[password] (Administrator). Other paths get 404, but `/` a small page.
 *
 * What it answers:
 * - settings blocks by path (`System/deviceInfo`, `Streaming/channels[/<id>]`, `System/Video/inputs/channels`,
 *   `ContentMgmt/InputProxy/channels`, `System/Network/EZVIZ`, `System/Network/interfaces`,
 *   `Security/adminAccesses`, `Event/triggers[/<id>]`, `Security/capabilities`, more by [setBlock]): GET gives the
 *   tree, PUT replaces it (or the list row named by the last path part), POST adds a row to a list, DELETE drops one;
 *   a PUT reads back. `System/time` is the running clock in the device's zone (PUT sets mode, zone and clock);
 *   `ContentMgmt/InputProxy/channels/status` follows the channel list.
 * - `POST ContentMgmt/search` and `POST ContentMgmt/record/tracks/<track>/dailyDistribution` over the recordings
 *   of [addRecording] (times in the device's wall time, as the app sends them), `GET ContentMgmt/Storage` ([disks]).
 * - `PUT System/reboot` (counted in [reboots]), `Security/users[/<id>]` and `Security/UserPermission/<id>`.
 * - `GET Event/notification/alertStream`: a multipart stream that carries each [pushAlert], with a `videoloss`
 *   inactive report every [heartbeatMillis] in between.
 *
 * Video: the app plays `rtsp://…:[rtspPort]` + [livePath] / [trackPath]; serve those paths from the RTSP stand-in.
 */
class ISAPIStandIn(
    val rtspPort: Int,
    port: Int = 0,
    user: String = "admin",
    password: String = "admin12345",
    val recorder: Boolean = false,
    val channelCount: Int = if (recorder) 4 else 1,
    /** Seconds east of UTC of the device's clock. */
    utcOffset: Int = 3 * 3600,
    /** The stream key `System/Network/EZVIZ` reports (stream encryption on); null = off. */
    verificationCode: String? = null,
    val disks: List<Disk> = listOf(Disk(1_907_729, 1_200_000)),
    val model: String = if (recorder) "NVR-STANDIN" else "IPC-STANDIN",
    val serial: String = "STANDIN" + (100000000 + SecureRandom().nextInt(899999999)),
    val mac: String = "02:00:00:%02x:%02x:%02x".format(SecureRandom().nextInt(256), SecureRandom().nextInt(256), SecureRandom().nextInt(256)),
    val realm: String = "stand-in",
    val heartbeatMillis: Long = 10_000,
) : AutoCloseable {

    /** One disk: sizes in MiB, `status` as the device words it ("ok" is healthy), `property` RW or RO. */
    data class Disk(val capacityMiB: Long, val freeMiB: Long, val status: String = "ok", val property: String = "RW")

    /** One recording on the device: [track] is channel × 100 + 1; times in epoch seconds. */
    data class Recording(val track: Int, val begin: Long, val end: Long, val type: String)

    private class Account(val id: Int, val name: String, var password: String, var level: String, val inherent: Boolean)

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "isapi-stand-in").apply { isDaemon = true } }
    private val lock = Any()
    private val random = SecureRandom()
    private val nonce = hex(ByteArray(16).also { random.nextBytes(it) })
    private val opaque = hex(ByteArray(8).also { random.nextBytes(it) })

    private val blocks = LinkedHashMap<String, DeviceXml>()
    private val accounts = mutableListOf(Account(1, user, password, "Administrator", inherent = true))
    private val permissions = mutableMapOf<Int, DeviceXml>()
    private val recordings = mutableListOf<Recording>()
    private val subscribers = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()
    private val activeCounts = mutableMapOf<Pair<String, Int>, Int>()
    private val log = mutableListOf<String>()

    private var offset = utcOffset
    private var skew = 0L
    private var timeMode = "NTP"
    private var rebootCount = 0

    /** The bound port. */
    val port: Int get() = server.address.port

    /** Where the device answers. */
    val url: String get() = "http://127.0.0.1:$port"

    /** Reboots asked for so far. */
    val reboots: Int get() = synchronized(lock) { rebootCount }

    /** The requests so far, `METHOD /ISAPI/path` (no query), in order. */
    val requests: List<String> get() = synchronized(lock) { log.toList() }

    /** Alert streams open now. */
    val alertStreams: Int get() = subscribers.size

    /** Seconds east of UTC the device's clock runs in now. */
    val utcOffset: Int get() = synchronized(lock) { offset }

    init {
        seed(verificationCode)
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.executor = pool
        server.start()
    }

    // region what tests and the start call

    /** Adds a recording of [channel] from [begin] to [end] (epoch seconds); [type] as in `recordType…/<type>`. */
    fun addRecording(channel: Int, begin: Long, end: Long, type: String = "timing") {
        synchronized(lock) { recordings += Recording(channel * 100 + 1, begin, end, type) }
    }

    /** The block at [path] (after `/ISAPI/`) as XML, or null when the device has none. */
    fun block(path: String): String? = synchronized(lock) { blocks[path]?.document() }

    /** Puts (or replaces) the block at [path] (after `/ISAPI/`). */
    fun setBlock(path: String, xml: String) {
        val tree = DeviceXml.parse(xml) ?: throw IllegalArgumentException("not XML: $xml")
        synchronized(lock) { blocks[path] = tree }
    }

    /**
     * Sends one `EventNotificationAlert` to every open alert stream: [eventType] (VMD, IO, …), [channel] (the
     * alarm input for IO), active or not. Answers how many streams it went to.
     */
    fun pushAlert(eventType: String, channel: Int = 1, active: Boolean = true): Int {
        val xml = alert(eventType, channel, active)
        subscribers.forEach { it.put(xml) }
        return subscribers.size
    }

    override fun close() {
        subscribers.forEach { it.put(END) }
        server.stop(0)
        pool.shutdownNow()
    }

    // endregion

    // region the initial device

    private fun seed(verificationCode: String?) {
        blocks["System/deviceInfo"] = DeviceXml.of("DeviceInfo")
            .leaf("deviceName", if (recorder) "Recorder" else "Camera")
            .leaf("deviceID", serial.lowercase())
            .leaf("model", model)
            .leaf("serialNumber", serial)
            .leaf("macAddress", mac)
            .leaf("firmwareVersion", "V1.0.0")
            .leaf("firmwareReleasedDate", "build 240101")
            .leaf("deviceType", if (recorder) "NVR" else "IPCamera")
            .apply { attributes["version"] = "2.0" }
        blocks["System/Network/EZVIZ"] = DeviceXml.of("EZVIZ")
            .leaf("enabled", false)
            .leaf("registerStatus", false)
            .leaf("streamEncrypteEnabled", verificationCode != null)
            .leaf("verificationCode", verificationCode.orEmpty())
        blocks["Streaming/channels"] = DeviceXml.of("StreamingChannelList").apply {
            attributes["version"] = "2.0"
            for (c in 1..channelCount) {
                add(stream(c, 1, 1920, 1080))
                add(stream(c, 2, 640, 360))
            }
        }
        blocks["System/Video/inputs/channels"] = DeviceXml.of("VideoInputChannelList").apply {
            attributes["version"] = "2.0"
            if (!recorder) add(
                DeviceXml.of("VideoInputChannel").leaf("id", 1).leaf("inputPort", 1)
                    .leaf("videoInputEnabled", true).leaf("name", "Camera 01"),
            )
        }
        if (recorder) blocks["ContentMgmt/InputProxy/channels"] = DeviceXml.of("InputProxyChannelList").apply {
            attributes["version"] = "2.0"
            for (c in 1..channelCount) add(
                DeviceXml.of("InputProxyChannel").leaf("id", c).leaf("name", "Camera %02d".format(c)).add(
                    DeviceXml.of("sourceInputPortDescriptor").leaf("proxyProtocol", "ONVIF")
                        .leaf("addressingFormatType", "ipaddress").leaf("ipAddress", "127.0.0.1")
                        .leaf("managePortNo", 80).leaf("srcInputPort", c).leaf("userName", "admin")
                        .leaf("streamType", "auto"),
                ),
            )
        }
        blocks["System/Network/interfaces"] = DeviceXml.of("NetworkInterfaceList").add(
            DeviceXml.of("NetworkInterface").leaf("id", 1).add(
                DeviceXml.of("IPAddress").leaf("ipVersion", "v4").leaf("addressingType", "static")
                    .leaf("ipAddress", "127.0.0.1").leaf("subnetMask", "255.0.0.0")
                    .add(DeviceXml.of("DefaultGateway").leaf("ipAddress", "127.0.0.1"))
                    .add(DeviceXml.of("PrimaryDNS").leaf("ipAddress", "127.0.0.1")),
            ).add(DeviceXml.of("Link").leaf("MACAddress", mac)),
        ).apply { attributes["version"] = "2.0" }
        blocks["Security/adminAccesses"] = DeviceXml.of("AdminAccessProtocolList")
            .add(DeviceXml.of("AdminAccessProtocol").leaf("id", 1).leaf("enabled", true).leaf("protocol", "HTTP").leaf("portNo", this.port))
            .add(DeviceXml.of("AdminAccessProtocol").leaf("id", 2).leaf("enabled", true).leaf("protocol", "RTSP").leaf("portNo", rtspPort))
            .apply { attributes["version"] = "2.0" }
        blocks["Event/triggers"] = DeviceXml.of("EventTriggerList").apply {
            attributes["version"] = "2.0"
            for (c in 1..channelCount) add(
                DeviceXml.of("EventTrigger").leaf("id", "VMD-$c").leaf("eventType", "VMD")
                    .leaf("videoInputChannelID", c).add(
                        DeviceXml.of("EventTriggerNotificationList").add(
                            DeviceXml.of("EventTriggerNotification").leaf("id", "record-$c")
                                .leaf("notificationMethod", "record").leaf("notificationRecurrence", "beginning")
                                .leaf("videoInputID", c),
                        ),
                    ),
            )
        }
        blocks["Security/capabilities"] = DeviceXml.of("SecurityCap")
            .leaf("supportUserNums", 32).leaf("isSupportUserCheck", true)
    }

    private fun stream(channel: Int, kind: Int, width: Int, height: Int): DeviceXml =
        DeviceXml.of("StreamingChannel").leaf("id", channel * 100 + kind).leaf("channelName", "Camera %02d".format(channel))
            .leaf("enabled", true)
            .add(DeviceXml.of("Transport").leaf("rtspPortNo", rtspPort))
            .add(
                DeviceXml.of("Video").leaf("enabled", true).leaf("videoInputChannelID", channel)
                    .leaf("videoCodecType", "H.264").leaf("videoResolutionWidth", width)
                    .leaf("videoResolutionHeight", height).leaf("maxFrameRate", 2500),
            )

    // endregion

    // region HTTP

    private class Reply(val status: Int, val body: String, val type: String = "application/xml; charset=\"UTF-8\"")

    private fun serve(ex: HttpExchange) {
        val body = ex.requestBody.use { it.readBytes() }
        val target = ex.requestURI.toString()
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod
        if (!path.startsWith("/ISAPI/")) {
            val reply = if (path == "/" && method == "GET") {
                val title = synchronized(lock) { blocks["System/deviceInfo"]?.text("deviceName").orEmpty() }
                Reply(200, "<html><head><title>${DeviceXml.escape(title)}</title></head></html>", "text/html")
            } else Reply(404, status(path, 4, "notSupport"))
            return send(ex, reply)
        }
        val caller = synchronized(lock) { signedIn(method, target, ex.requestHeaders.getFirst("Authorization")) }
        if (caller == null) {
            ex.responseHeaders.add("WWW-Authenticate",
                "Digest realm=\"$realm\", qop=\"auth\", nonce=\"$nonce\", opaque=\"$opaque\", algorithm=MD5")
            return send(ex, Reply(401, status(path, 4, "badAuthorization")))
        }
        val name = path.removePrefix("/ISAPI/").trimEnd('/')
        synchronized(lock) { log += "$method /ISAPI/$name" }
        if (name == "Event/notification/alertStream" && method == "GET") return alertStream(ex)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val reply = synchronized(lock) { answer(method, name, path, query, body, caller) }
        send(ex, reply)
    }

    private fun send(ex: HttpExchange, reply: Reply) {
        val bytes = reply.body.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** The account a Digest `Authorization` proves, or null. */
    private fun signedIn(method: String, uri: String, authorization: String?): Account? {
        val value = authorization?.trim() ?: return null
        if (!value.startsWith("Digest ", ignoreCase = true)) return null
        val p = params(value.substring(7))
        val account = accounts.firstOrNull { it.name == p["username"] } ?: return null
        if (p["realm"] != realm || p["nonce"] != nonce || p["uri"] != uri) return null
        if (p.containsKey("opaque") && p["opaque"] != opaque) return null
        val algorithm = p["algorithm"]?.uppercase() ?: "MD5"
        val digest = when (algorithm.removeSuffix("-SESS")) { "MD5" -> "MD5"; "SHA-256" -> "SHA-256"; else -> return null }
        fun h(s: String) = hex(MessageDigest.getInstance(digest).digest(s.encodeToByteArray()))
        var ha1 = h("${account.name}:$realm:${account.password}")
        val qop = p["qop"]
        if (algorithm.endsWith("-SESS")) ha1 = h("$ha1:$nonce:${p["cnonce"] ?: return null}")
        val ha2 = h("$method:$uri")
        val expected = if (qop != null) {
            if (qop != "auth") return null
            h("$ha1:$nonce:${p["nc"] ?: return null}:${p["cnonce"] ?: return null}:$qop:$ha2")
        } else h("$ha1:$nonce:$ha2")
        return account.takeIf { p["response"]?.lowercase() == expected }
    }

    // endregion

    // region requests

    private fun answer(method: String, name: String, path: String, query: Map<String, String>, body: ByteArray, caller: Account): Reply {
        val xml = if (body.isEmpty()) null else DeviceXml.parse(body)
        if (body.isNotEmpty() && xml == null && method != "GET") return Reply(400, status(path, 5, "badXmlFormat"))
        val writes = method != "GET"
        if (writes && caller.level == "Viewer") return Reply(403, status(path, 4, "noPermission"))
        return when {
            name == "System/time" -> when (method) {
                "GET" -> Reply(200, time().document())
                "PUT" -> setTime(path, xml)
                else -> Reply(405, status(path, 4, "methodNotAllowed"))
            }
            name == "System/reboot" && method == "PUT" -> {
                rebootCount++
                Reply(200, status(path, 1, "ok"))
            }
            name == "ContentMgmt/InputProxy/channels/status" && method == "GET" && recorder -> Reply(200, proxyStatus().document())
            name == "ContentMgmt/Storage" && method == "GET" -> Reply(200, storage().document())
            name == "ContentMgmt/search" && method == "POST" -> search(path, xml)
            name.startsWith("ContentMgmt/record/tracks/") && name.endsWith("/dailyDistribution") && method == "POST" ->
                days(path, name.removePrefix("ContentMgmt/record/tracks/").substringBefore('/').toIntOrNull(), xml)
            name == "Security/users" || name.startsWith("Security/users/") -> users(method, name, path, query, xml, caller)
            name.startsWith("Security/UserPermission/") -> permission(method, name, path, xml, caller)
            else -> setting(method, name, path, xml)
        }
    }

    /** A `ResponseStatus`: 1 OK, 4 invalid operation, 5 bad XML, 6 bad content, 7 reboot required. */
    private fun status(path: String, code: Int, sub: String, id: Int? = null): String {
        val words = mapOf(1 to "OK", 3 to "Device Error", 4 to "Invalid Operation", 5 to "Invalid XML Format",
            6 to "Invalid XML Content", 7 to "Reboot Required")
        return DeviceXml.of("ResponseStatus").leaf("requestURL", path).leaf("statusCode", code)
            .leaf("statusString", words[code] ?: "Error").leaf("subStatusCode", sub)
            .apply { if (id != null) leaf("id", id); attributes["version"] = "2.0" }.document()
    }

    private fun setting(method: String, name: String, path: String, xml: DeviceXml?): Reply {
        val (key, rest) = resolve(name) ?: return Reply(404, status(path, 4, "notSupport"))
        val block = blocks.getValue(key)
        val rebootAfter = key == "System/Network/interfaces" || key == "Security/adminAccesses"
        if (rest.isEmpty()) return when (method) {
            "GET" -> Reply(200, block.document())
            "PUT" -> {
                if (xml == null || xml.name != block.name) return Reply(400, status(path, 6, "badXmlContent"))
                blocks[key] = xml
                Reply(200, status(path, if (rebootAfter) 7 else 1, if (rebootAfter) "rebootRequired" else "ok"))
            }
            "POST" -> {
                if (!block.name.endsWith("List") || xml == null || xml.name != block.name.removeSuffix("List"))
                    return Reply(400, status(path, 6, "badXmlContent"))
                val used = block.children.mapNotNull { it.text("id")?.toIntOrNull() }
                val id = xml.text("id")?.toIntOrNull()?.takeIf { it > 0 && it !in used } ?: ((used.maxOrNull() ?: 0) + 1)
                xml.set("id", id)
                block.children += xml
                Reply(200, status(path, 1, "ok", id))
            }
            else -> Reply(405, status(path, 4, "methodNotAllowed"))
        }
        val (list, row) = row(block, rest.last()) ?: return Reply(404, status(path, 4, "notSupport"))
        return when (method) {
            "GET" -> Reply(200, row.document())
            "PUT" -> {
                if (xml == null || xml.name != row.name || (xml.text("id") ?: rest.last()) != rest.last())
                    return Reply(400, status(path, 6, "badXmlContent"))
                list.children[list.children.indexOf(row)] = xml
                Reply(200, status(path, if (rebootAfter) 7 else 1, if (rebootAfter) "rebootRequired" else "ok"))
            }
            "DELETE" -> {
                list.children.remove(row)
                Reply(200, status(path, 1, "ok"))
            }
            else -> Reply(405, status(path, 4, "methodNotAllowed"))
        }
    }

    /** The longest block path [name] starts with, and the path parts after it. */
    private fun resolve(name: String): Pair<String, List<String>>? {
        var key = name
        val rest = ArrayDeque<String>()
        while (!blocks.containsKey(key)) {
            val cut = key.lastIndexOf('/')
            if (cut < 0) return null
            rest.addFirst(key.substring(cut + 1))
            key = key.substring(0, cut)
        }
        return key to rest.toList()
    }

    /** The row with `<id>` [id] in a `…List` element of [tree], with that list. */
    private fun row(tree: DeviceXml, id: String): Pair<DeviceXml, DeviceXml>? {
        if (tree.name.endsWith("List")) tree.children.firstOrNull { it.text("id") == id }?.let { return tree to it }
        for (c in tree.children) row(c, id)?.let { return it }
        return null
    }

    private fun proxyStatus(): DeviceXml = DeviceXml.of("InputProxyChannelStatusList").apply {
        attributes["version"] = "2.0"
        // Every listed channel is reported online with `chanDetectResult` "connect" whether or not
        // anything answers at its address. A real recorder reports an unreachable camera as
        // offline.
        for (channel in blocks["ContentMgmt/InputProxy/channels"]?.children("InputProxyChannel").orEmpty()) {
            val id = channel.text("id") ?: continue
            add(DeviceXml.of("InputProxyChannelStatus").leaf("id", id)
                .add(channel.child("sourceInputPortDescriptor")?.copy() ?: DeviceXml("sourceInputPortDescriptor"))
                .leaf("online", true).leaf("chanDetectResult", "connect"))
        }
    }

    /**
     * The disks report the fixed sizes given at construction. Unlike a real recorder's disks, free
     * space never shrinks as recordings are added through `addRecording`.
     */
    private fun storage(): DeviceXml = DeviceXml.of("storage").add(
        DeviceXml.of("hddList").apply {
            disks.forEachIndexed { i, d ->
                add(DeviceXml.of("hdd").leaf("id", i + 1).leaf("hddName", "hdd${i + 1}").leaf("hddPath", "")
                    .leaf("hddType", "SATA").leaf("status", d.status).leaf("capacity", d.capacityMiB)
                    .leaf("freeSpace", d.freeMiB).leaf("property", d.property))
            }
        },
    ).apply { attributes["version"] = "2.0" }

    // endregion

    // region clock

    private fun now(): Long = System.currentTimeMillis() / 1000 + skew

    private fun localTime(epoch: Long): String =
        OffsetDateTime.ofInstant(java.time.Instant.ofEpochSecond(epoch), ZoneOffset.ofTotalSeconds(offset))
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** POSIX-style zone: the sign is west of UTC ("CST-3:00:00" is three hours east). */
    private fun zone(): String {
        val m = Math.abs(offset) / 60
        return "CST" + (if (offset > 0) "-" else "+") + "${m / 60}:${(m % 60).toString().padStart(2, '0')}:00"
    }

    private fun time(): DeviceXml = DeviceXml.of("Time").leaf("timeMode", timeMode)
        .leaf("localTime", localTime(now())).leaf("timeZone", zone()).apply { attributes["version"] = "2.0" }

    private fun setTime(path: String, xml: DeviceXml?): Reply {
        if (xml == null || xml.name != "Time") return Reply(400, status(path, 6, "badXmlContent"))
        xml.text("timeZone")?.let { tz ->
            val m = Regex("""([+-]?)(\d{1,2})(?::(\d{1,2}))?""").find(tz) ?: return Reply(400, status(path, 6, "badXmlContent"))
            val west = (m.groupValues[2].toInt() * 60 + (m.groupValues[3].toIntOrNull() ?: 0)) * 60
            offset = if (m.groupValues[1] == "-") west else -west
        }
        xml.text("timeMode")?.let { timeMode = it }
        val local = xml.text("localTime")
        if (timeMode == "manual" && local != null) {
            val epoch = runCatching { OffsetDateTime.parse(local).toEpochSecond() }.getOrNull()
                ?: runCatching { LocalDateTime.parse(local).toEpochSecond(ZoneOffset.ofTotalSeconds(offset)) }.getOrNull()
                ?: return Reply(400, status(path, 6, "badXmlContent"))
            skew = epoch - System.currentTimeMillis() / 1000
        }
        return Reply(200, status(path, 1, "ok"))
    }

    /** Epoch seconds of a device wall time `yyyy-MM-ddTHH:mm:ss` (a trailing zone is the device's own). */
    private fun wall(text: String?): Long? = text?.takeIf { it.length >= 19 }?.let {
        runCatching { LocalDateTime.parse(it.take(19)).toEpochSecond(ZoneOffset.ofTotalSeconds(offset)) }.getOrNull()
    }

    private fun wallText(epoch: Long): String =
        LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.ofTotalSeconds(offset)).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "Z"

    // endregion

    // region recordings

    private fun search(path: String, xml: DeviceXml?): Reply {
        if (xml == null || xml.name != "CMSearchDescription") return Reply(400, status(path, 6, "badXmlContent"))
        val tracks = xml.child("trackList")?.children("trackID")?.mapNotNull { it.text.toIntOrNull() }.orEmpty()
        val spans = xml.child("timeSpanList")?.children("timeSpan").orEmpty().mapNotNull { span ->
            val from = wall(span.text("startTime")) ?: return@mapNotNull null
            val to = wall(span.text("endTime")) ?: return@mapNotNull null
            from to to
        }
        if (tracks.isEmpty() || spans.isEmpty()) return Reply(400, status(path, 6, "badXmlContent"))
        val max = xml.text("maxResults")?.toIntOrNull()?.coerceIn(1, 400) ?: 40
        val position = xml.text("searchResultPostion")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val matches = recordings.filter { r -> r.track in tracks && spans.any { (from, to) -> r.begin < to && r.end > from } }
            .sortedBy { it.begin }
        val page = matches.drop(position).take(max)
        val state = when {
            matches.isEmpty() -> "NO MATCHES"
            position + page.size < matches.size -> "MORE"
            else -> "OK"
        }
        val result = DeviceXml.of("CMSearchResult").apply { attributes["version"] = "2.0" }
            .leaf("searchID", xml.text("searchID").orEmpty()).leaf("responseStatus", true)
            .leaf("responseStatusStrg", state).leaf("numOfMatches", page.size)
        if (page.isNotEmpty()) result.add(DeviceXml.of("matchList").apply {
            for (r in page) add(
                DeviceXml.of("searchMatchItem").leaf("trackID", r.track)
                    .add(DeviceXml.of("timeSpan").leaf("startTime", wallText(r.begin)).leaf("endTime", wallText(r.end)))
                    .add(DeviceXml.of("metadataMatches").leaf("metadataDescriptor", "recordType.meta.std-cgi.com/${r.type}")),
            )
        })
        return Reply(200, result.document())
    }

    private fun days(path: String, track: Int?, xml: DeviceXml?): Reply {
        val year = xml?.text("year")?.toIntOrNull()
        val month = xml?.text("monthOfYear")?.toIntOrNull()
        if (track == null || xml?.name != "trackDailyParam" || year == null || month == null || month !in 1..12)
            return Reply(400, status(path, 6, "badXmlContent"))
        val first = LocalDate.of(year, month, 1)
        val list = DeviceXml.of("dayList")
        for (d in 1..first.lengthOfMonth()) {
            val start = first.withDayOfMonth(d).atStartOfDay().toEpochSecond(ZoneOffset.ofTotalSeconds(offset))
            val any = recordings.filter { it.track == track && it.begin < start + 86_400 && it.end > start }
            list.add(DeviceXml.of("day").leaf("id", d).leaf("dayOfMonth", d).leaf("record", any.isNotEmpty())
                .apply { if (any.isNotEmpty()) leaf("recordType", any.first().type) })
        }
        return Reply(200, DeviceXml.of("trackDailyDistribution").add(list).apply { attributes["version"] = "2.0" }.document())
    }

    // endregion

    // region accounts

    private fun userXml(a: Account): DeviceXml = DeviceXml.of("User").leaf("id", a.id).leaf("userName", a.name)
        .leaf("userLevel", a.level).add(DeviceXml.of("attribute").leaf("inherent", a.inherent))

    /** Checks the caller's own password where the device asks for it (`isSupportUserCheck`). */
    private fun confirmed(caller: Account, given: String?): Boolean =
        blocks["Security/capabilities"]?.text("isSupportUserCheck") != "true" || given == caller.password

    private fun users(method: String, name: String, path: String, query: Map<String, String>, xml: DeviceXml?, caller: Account): Reply {
        val id = name.removePrefix("Security/users").trim('/').takeIf { it.isNotEmpty() }
        if (method != "GET" && caller.level != "Administrator") return Reply(403, status(path, 4, "lowPrivilege"))
        if (id == null) return when (method) {
            "GET" -> Reply(200, DeviceXml.of("UserList").apply { attributes["version"] = "2.0"; accounts.forEach { add(userXml(it)) } }.document())
            "POST" -> {
                if (xml == null || xml.name != "User") return Reply(400, status(path, 6, "badXmlContent"))
                if (!confirmed(caller, xml.text("loginPassword"))) return Reply(403, status(path, 4, "loginPasswordError"))
                val userName = xml.text("userName").orEmpty()
                val password = xml.text("password").orEmpty()
                if (userName.isEmpty() || password.isEmpty()) return Reply(400, status(path, 6, "badXmlContent"))
                if (accounts.any { it.name.equals(userName, ignoreCase = true) }) return Reply(403, status(path, 4, "userNameExist"))
                val max = blocks["Security/capabilities"]?.text("supportUserNums")?.toIntOrNull() ?: 32
                if (accounts.size >= max) return Reply(403, status(path, 4, "userNumLimited"))
                val next = (accounts.maxOf { it.id }) + 1
                accounts += Account(next, userName, password, xml.text("userLevel") ?: "Viewer", inherent = false)
                Reply(200, status(path, 1, "ok", next))
            }
            else -> Reply(405, status(path, 4, "methodNotAllowed"))
        }
        val account = accounts.firstOrNull { it.id.toString() == id } ?: return Reply(404, status(path, 4, "notSupport"))
        return when (method) {
            "GET" -> Reply(200, userXml(account).document())
            "PUT" -> {
                if (xml == null || xml.name != "User" || xml.text("userName").let { it != null && it != account.name })
                    return Reply(400, status(path, 6, "badXmlContent"))
                if (!confirmed(caller, xml.text("loginPassword"))) return Reply(403, status(path, 4, "loginPasswordError"))
                xml.text("password")?.takeIf { it.isNotEmpty() }?.let { account.password = it }
                if (!account.inherent) xml.text("userLevel")?.let { account.level = it }
                Reply(200, status(path, 1, "ok"))
            }
            "DELETE" -> {
                if (!confirmed(caller, query["loginPassword"])) return Reply(403, status(path, 4, "loginPasswordError"))
                if (account.inherent || account === caller) return Reply(403, status(path, 4, "invalidOperation"))
                accounts.remove(account)
                permissions.remove(account.id)
                Reply(200, status(path, 1, "ok"))
            }
            else -> Reply(405, status(path, 4, "methodNotAllowed"))
        }
    }

    private fun permission(method: String, name: String, path: String, xml: DeviceXml?, caller: Account): Reply {
        val account = accounts.firstOrNull { it.id.toString() == name.substringAfterLast('/') }
            ?: return Reply(404, status(path, 4, "notSupport"))
        if (caller.level != "Administrator" && caller !== account) return Reply(403, status(path, 4, "lowPrivilege"))
        val current = permissions.getOrPut(account.id) { defaultPermission(account) }
        return when (method) {
            "GET" -> Reply(200, current.document())
            "PUT" -> {
                if (xml == null || xml.name != "UserPermission") return Reply(400, status(path, 6, "badXmlContent"))
                permissions[account.id] = xml
                Reply(200, status(path, 1, "ok"))
            }
            else -> Reply(405, status(path, 4, "methodNotAllowed"))
        }
    }

    private fun defaultPermission(a: Account): DeviceXml {
        val admin = a.level == "Administrator"
        val operator = admin || a.level == "Operator"
        fun side(tag: String, remote: Boolean) = DeviceXml.of(tag).apply {
            leaf("preview", true); leaf("playBack", operator); leaf("record", operator)
            if (!remote) leaf("backup", operator)
            leaf("ptzControl", operator); leaf("logOrStateCheck", operator); leaf("parameterConfig", admin)
            leaf("restartOrShutdown", admin); leaf("upgrade", admin)
            if (remote) leaf("voiceTalk", operator)
            add(DeviceXml.of("videoChannelPermissionList").apply {
                for (c in 1..channelCount) add(DeviceXml.of("videoChannelPermission").leaf("id", c)
                    .leaf("preview", true).leaf("playBack", operator).leaf("record", operator))
            })
            add(DeviceXml.of("ptzChannelPermissionList").apply {
                for (c in 1..channelCount) add(DeviceXml.of("ptzChannelPermission").leaf("id", c).leaf("ptzControl", operator))
            })
        }
        return DeviceXml.of("UserPermission").leaf("id", a.id).leaf("userID", a.id)
            .leaf("userType", if (admin) "admin" else a.level.lowercase())
            .add(side("localPermission", false)).add(side("remotePermission", true))
            .apply { attributes["version"] = "2.0" }
    }

    // endregion

    // region alerts

    private fun alert(eventType: String, channel: Int, active: Boolean): String {
        val count = synchronized(lock) {
            val key = eventType to channel
            val n = if (active) (activeCounts[key] ?: 0) + 1 else 0
            activeCounts[key] = n
            n
        }
        val node = DeviceXml.of("EventNotificationAlert").leaf("ipAddress", "127.0.0.1").leaf("portNo", port)
            .leaf("protocol", "HTTP").leaf("macAddress", mac)
        if (eventType.equals("IO", ignoreCase = true)) node.leaf("inputIOPortID", channel) else node.leaf("channelID", channel)
        node.leaf("dateTime", synchronized(lock) { localTime(now()) }).leaf("activePostCount", count)
            .leaf("eventType", eventType).leaf("eventState", if (active) "active" else "inactive")
        node.attributes["version"] = "2.0"
        return node.document()
    }

    private fun alertStream(ex: HttpExchange) {
        val queue = LinkedBlockingQueue<String>()
        ex.responseHeaders.add("Content-Type", "multipart/mixed; boundary=$BOUNDARY")
        ex.sendResponseHeaders(200, 0)
        subscribers += queue
        try {
            val out = ex.responseBody
            while (true) {
                val xml = queue.poll(heartbeatMillis, TimeUnit.MILLISECONDS) ?: alert("videoloss", 1, false)
                if (xml === END) break
                val bytes = xml.encodeToByteArray()
                out.write(("--$BOUNDARY\r\nContent-Type: application/xml; charset=\"UTF-8\"\r\n" +
                    "Content-Length: ${bytes.size}\r\n\r\n").encodeToByteArray() + bytes + "\r\n".encodeToByteArray())
                out.flush()
            }
        } catch (_: Exception) {
            // The app hung up, or the stand-in is closing.
        } finally {
            subscribers -= queue
        }
    }

    // endregion

    companion object {
        private const val BOUNDARY = "boundary"
        private val END = String(charArrayOf('\u0000'))

        /** The RTSP path the app plays for [channel]'s main (or sub) stream. */
        fun livePath(channel: Int, main: Boolean = true): String = "/Streaming/Channels/${channel * 100 + if (main) 1 else 2}"

        /** The RTSP path the app plays [channel]'s recordings from. */
        fun trackPath(channel: Int): String = "/Streaming/tracks/${channel * 100 + 1}"

        private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        /** `a="b", c=d` into a map with lower-case keys, quotes and escapes removed. */
        private fun params(s: String): Map<String, String> {
            val out = HashMap<String, String>()
            val re = Regex("""([A-Za-z0-9_-]+)\s*=\s*("((?:[^"\\]|\\.)*)"|[^,\s]*)""")
            for (m in re.findAll(s)) {
                val quoted = m.groups[3]?.value
                out[m.groupValues[1].lowercase()] = quoted?.replace(Regex("""\\(.)"""), "$1") ?: m.groupValues[2]
            }
            return out
        }
    }
}
