// A plain stand-in for an ONVIF Profile S camera (SOAP 1.2 over HTTP: device, media, PTZ and imaging services, with
// WS-Security UsernameToken logins), so the app's code can run in tests and the start; not a real device. Its
// stream URIs point at the RTSP stand-in.
package com.melvinor.watchpost.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Listens on 127.0.0.1:[port] (0 = any free port) with the device service at `/onvif/device_service` and the
 * media, PTZ (when [ptz]) and imaging services beside it. Each of [sources] video sources has a main (1920×1080)
 * and a sub (640×360) H.264 profile; the main one carries the PTZ configuration.
 *
 * Every operation but the clock, hostname and service queries needs a WS-Security UsernameToken for
 * [user]/[password] (PasswordDigest, or PasswordText), its `Created` within five minutes of the device's clock;
 * a missing or wrong one is answered with the `ter:NotAuthorized` fault.
 *
 * Kept and read back: the clock (`SetSystemDateAndTime`, manual time moves the device's clock), NTP, hostname,
 * DNS, gateway, network protocols and interfaces, video encoder configurations (also seen in `GetProfiles`),
 * imaging settings, PTZ presets. Recorded for tests: PTZ [moves] and [stops], focus [focusMoves] and [focusStops],
 * [reboots]. An operation the device lacks gets the `ter:ActionNotSupported` fault.
 */
class ONVIFStandIn(
    val rtspPort: Int,
    port: Int = 0,
    val user: String = "admin",
    password: String = "admin12345",
    val sources: Int = 1,
    val ptz: Boolean = true,
    val manufacturer: String = "Stand-in",
    val model: String = "ONVIF-STANDIN",
    val serial: String = "ONV" + (100000000 + SecureRandom().nextInt(899999999)),
    val name: String = "Camera",
    /** Seconds the device's clock runs ahead of this machine's. */
    clockSkew: Long = 0,
) : AutoCloseable {

    /** One `ContinuousMove`: the profile and its velocities (null = the axis was not in the request). */
    data class Move(val profile: String, val pan: Double?, val tilt: Double?, val zoom: Double?)

    /** One PTZ `Stop`: the profile and which motions it stopped. */
    data class Stop(val profile: String, val panTilt: Boolean, val zoom: Boolean)

    private class Fault(val status: Int, val code: String, val subcode: String, val reason: String) : Exception(reason)

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "onvif-stand-in").apply { isDaemon = true } }
    private val lock = Any()
    private var secret = password

    private var skew = clockSkew
    private var dateTimeType = "NTP"
    private var daylight = false
    private var tz = "CST-3"
    private var hostnameFromDHCP = false
    private var hostname = name.lowercase()
    private var ntp = DeviceXml.of("NTPInformation").leaf("FromDHCP", false)
        .add(DeviceXml.of("NTPManual").leaf("Type", "IPv4").leaf("IPv4Address", "127.0.0.1"))
    private var dns = DeviceXml.of("DNSInformation").leaf("FromDHCP", false)
        .add(DeviceXml.of("DNSManual").leaf("Type", "IPv4").leaf("IPv4Address", "127.0.0.1"))
    private var gateway = DeviceXml.of("NetworkGateway").leaf("IPv4Address", "127.0.0.1")
    private val protocols = mutableListOf<DeviceXml>()
    private val interfaces = mutableListOf<DeviceXml>()
    private val encoders = LinkedHashMap<String, DeviceXml>()
    private val imaging = LinkedHashMap<String, DeviceXml>()
    private val presets = LinkedHashMap<String, LinkedHashMap<String, String>>()
    private var presetCount = 0

    private val moveLog = mutableListOf<Move>()
    private val stopLog = mutableListOf<Stop>()
    private val focusMoveLog = mutableListOf<Pair<String, Double>>()
    private val focusStopLog = mutableListOf<String>()
    private val homeLog = mutableListOf<String>()
    private val callLog = mutableListOf<String>()
    private var rebootCount = 0

    /** The bound port. */
    val port: Int get() = server.address.port

    /** The device service address the app is given (and WS-Discovery advertises). */
    val deviceService: String get() = "http://127.0.0.1:$port/onvif/device_service"

    /** The RTSP paths the profiles' stream URIs name; serve these from the RTSP stand-in. */
    val streamPaths: List<String> get() = (1..sources).flatMap { listOf(streamPath(it, true), streamPath(it, false)) }

    val moves: List<Move> get() = synchronized(lock) { moveLog.toList() }
    val stops: List<Stop> get() = synchronized(lock) { stopLog.toList() }
    /** Focus moves: video source token and speed. */
    val focusMoves: List<Pair<String, Double>> get() = synchronized(lock) { focusMoveLog.toList() }
    /** Focus stops, by video source token. */
    val focusStops: List<String> get() = synchronized(lock) { focusStopLog.toList() }
    /** `GotoHomePosition` calls, by profile token. */
    val homes: List<String> get() = synchronized(lock) { homeLog.toList() }
    val reboots: Int get() = synchronized(lock) { rebootCount }
    /** The operations asked for so far, by name, in order. */
    val calls: List<String> get() = synchronized(lock) { callLog.toList() }

    init {
        protocols += DeviceXml.of("NetworkProtocols").leaf("Name", "HTTP").leaf("Enabled", true).leaf("Port", this.port)
        protocols += DeviceXml.of("NetworkProtocols").leaf("Name", "RTSP").leaf("Enabled", true).leaf("Port", rtspPort)
        protocols += DeviceXml.of("NetworkProtocols").leaf("Name", "HTTPS").leaf("Enabled", false).leaf("Port", 443)
        interfaces += DeviceXml.of("NetworkInterfaces").apply { attributes["token"] = "eth0" }.leaf("Enabled", true)
            .add(DeviceXml.of("Info").leaf("Name", "eth0").leaf("HwAddress", "02:00:00:00:00:01").leaf("MTU", 1500))
            .add(DeviceXml.of("IPv4").leaf("Enabled", true).add(
                DeviceXml.of("Config").add(DeviceXml.of("Manual").leaf("Address", "127.0.0.1").leaf("PrefixLength", 8))
                    .leaf("DHCP", false),
            ))
        for (s in 1..sources) {
            encoders["enc_main_$s"] = encoder("enc_main_$s", 1920, 1080, 4096)
            encoders["enc_sub_$s"] = encoder("enc_sub_$s", 640, 360, 512)
            imaging["VideoSource_$s"] = DeviceXml.of("ImagingSettings").leaf("Brightness", 50).leaf("ColorSaturation", 50)
                .leaf("Contrast", 50).leaf("Sharpness", 50).leaf("IrCutFilter", "AUTO")
                .add(DeviceXml.of("Focus").leaf("AutoFocusMode", "AUTO").leaf("DefaultSpeed", 1))
                .add(DeviceXml.of("WideDynamicRange").leaf("Mode", "OFF"))
            presets["main_$s"] = LinkedHashMap()
        }
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.executor = pool
        server.start()
    }

    /** Changes the account's password (what the device would take from `SetUser`). */
    fun setPassword(password: String) = synchronized(lock) { secret = password }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun encoder(token: String, width: Int, height: Int, bitrate: Int): DeviceXml =
        DeviceXml.of("Configuration").apply { attributes["token"] = token }
            .leaf("Name", token).leaf("UseCount", 1).leaf("Encoding", "H264")
            .add(DeviceXml.of("Resolution").leaf("Width", width).leaf("Height", height))
            .leaf("Quality", 5)
            .add(DeviceXml.of("RateControl").leaf("FrameRateLimit", 25).leaf("EncodingInterval", 1).leaf("BitrateLimit", bitrate))
            .add(DeviceXml.of("H264").leaf("GovLength", 50).leaf("H264Profile", "Main"))
            .leaf("SessionTimeout", "PT60S")

    // region HTTP and SOAP

    private fun serve(ex: HttpExchange) {
        val body = ex.requestBody.use { it.readBytes() }
        val service = SERVICES.entries.firstOrNull { it.value == ex.requestURI.path }?.key
        if (ex.requestMethod != "POST" || service == null || (service == PTZ_NS && !ptz)) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val (status, xml) = try {
            val envelope = DeviceXml.parse(body) ?: throw Fault(400, "env:Sender", "ter:WellFormed", "Not well-formed XML")
            val op = envelope.child("Body")?.children?.firstOrNull()
                ?: throw Fault(400, "env:Sender", "ter:MissingAttr", "No operation in the Body")
            synchronized(lock) {
                callLog += op.name
                if (op.namespace != service) throw notSupported()
                if (op.name !in PRE_AUTH || envelope.child("Header")?.find("UsernameToken") != null) {
                    checkToken(envelope.child("Header")?.find("UsernameToken"))
                }
                200 to envelope(response(service, op))
            }
        } catch (f: Fault) {
            f.status to envelope(
                "<env:Fault><env:Code><env:Value>${f.code}</env:Value><env:Subcode><env:Value>${f.subcode}</env:Value>" +
                    "</env:Subcode></env:Code><env:Reason><env:Text xml:lang=\"en\">${DeviceXml.escape(f.reason)}</env:Text>" +
                    "</env:Reason></env:Fault>",
            )
        }
        val bytes = xml.encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/soap+xml; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun envelope(body: String): String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"" +
            " xmlns:tds=\"$DEVICE_NS\" xmlns:trt=\"$MEDIA_NS\" xmlns:tptz=\"$PTZ_NS\" xmlns:timg=\"$IMAGING_NS\"" +
            " xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:ter=\"http://www.onvif.org/ver10/error\">" +
            "<env:Body>$body</env:Body></env:Envelope>"

    private fun notSupported() = Fault(500, "env:Receiver", "ter:ActionNotSupported", "Optional Action Not Implemented")

    private fun invalid(what: String) = Fault(400, "env:Sender", "ter:InvalidArgVal", what)

    /** The WS-Security check: a UsernameToken for the account, its digest right and its time fresh. */
    private fun checkToken(token: DeviceXml?) {
        val refused = Fault(400, "env:Sender", "ter:NotAuthorized", "Sender not Authorized")
        if (token == null || token.text("Username") != user) throw refused
        val passwordNode = token.child("Password") ?: throw refused
        // A Password with no Type attribute is checked here as a digest, whereas the WS-Security
        // UsernameToken profile takes an omitted Type to mean PasswordText.
        val isDigest = passwordNode.attributes["Type"]?.endsWith("#PasswordDigest") != false
        if (!isDigest) {
            if (passwordNode.text != secret) throw refused
            return
        }
        val nonce = runCatching { Base64.getDecoder().decode(token.text("Nonce").orEmpty()) }.getOrNull() ?: throw refused
        val created = token.text("Created") ?: throw refused
        val expected = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest(nonce + created.encodeToByteArray() + secret.encodeToByteArray()),
        )
        if (passwordNode.text != expected) throw refused
        val stamp = runCatching { OffsetDateTime.parse(created).toEpochSecond() }.getOrNull() ?: throw refused
        if (Math.abs(stamp - now()) > 300) throw refused
    }

    /** The response element of [op], as markup. */
    private fun response(service: String, op: DeviceXml): String {
        val prefix = PREFIXES.getValue(service)
        val parts: List<DeviceXml> = when (service) {
            DEVICE_NS -> device(op)
            MEDIA_NS -> media(op)
            PTZ_NS -> ptzOp(op)
            else -> imagingOp(op)
        }
        val tag = "$prefix:${op.name}Response"
        return if (parts.isEmpty()) "<$tag/>" else "<$tag>" + parts.joinToString("") { it.markup(prefix, "tt") } + "</$tag>"
    }

    // endregion

    // region device

    private fun now(): Long = System.currentTimeMillis() / 1000 + skew

    /** Seconds east of UTC that the POSIX zone [tz] names ("CST-3" is three hours east). */
    private fun zoneOffset(zone: String): Int? {
        val m = Regex("""([+-]?)(\d{1,2})(?::(\d{1,2}))?""").find(zone) ?: return null
        val west = (m.groupValues[2].toInt() * 60 + (m.groupValues[3].toIntOrNull() ?: 0)) * 60
        return if (m.groupValues[1] == "-") west else -west
    }

    private fun dateTime(name: String, t: LocalDateTime): DeviceXml = DeviceXml.of(name)
        .add(DeviceXml.of("Time").leaf("Hour", t.hour).leaf("Minute", t.minute).leaf("Second", t.second))
        .add(DeviceXml.of("Date").leaf("Year", t.year).leaf("Month", t.monthValue).leaf("Day", t.dayOfMonth))

    private fun clock(): DeviceXml {
        val instant = Instant.ofEpochSecond(now())
        return DeviceXml.of("SystemDateAndTime").leaf("DateTimeType", dateTimeType).leaf("DaylightSavings", daylight)
            .add(DeviceXml.of("TimeZone").leaf("TZ", tz))
            .add(dateTime("UTCDateTime", LocalDateTime.ofInstant(instant, ZoneOffset.UTC)))
            .add(dateTime("LocalDateTime", LocalDateTime.ofInstant(instant, ZoneOffset.ofTotalSeconds(zoneOffset(tz) ?: 0))))
    }

    private fun capabilities(categories: List<String>): DeviceXml {
        val all = categories.isEmpty() || "All" in categories
        val caps = DeviceXml.of("Capabilities")
        fun wanted(c: String) = all || c in categories
        if (wanted("Device")) caps.add(DeviceXml.of("Device").leaf("XAddr", url(DEVICE_NS))
            .add(DeviceXml.of("System").leaf("DiscoveryResolve", false).leaf("SystemLogging", false)))
        if (wanted("Imaging")) caps.add(DeviceXml.of("Imaging").leaf("XAddr", url(IMAGING_NS)))
        if (wanted("Media")) caps.add(DeviceXml.of("Media").leaf("XAddr", url(MEDIA_NS))
            .add(DeviceXml.of("StreamingCapabilities").leaf("RTPMulticast", false).leaf("RTP_TCP", true).leaf("RTP_RTSP_TCP", true)))
        if (wanted("PTZ") && ptz) caps.add(DeviceXml.of("PTZ").leaf("XAddr", url(PTZ_NS)))
        if (caps.children.isEmpty()) throw Fault(500, "env:Receiver", "ter:ActionNotSupported", "No such service")
        return caps
    }

    private fun url(namespace: String) = "http://127.0.0.1:$port${SERVICES.getValue(namespace)}"

    private fun device(op: DeviceXml): List<DeviceXml> = when (op.name) {
        "GetSystemDateAndTime" -> listOf(clock())
        "SetSystemDateAndTime" -> {
            val type = op.text("DateTimeType") ?: throw invalid("DateTimeType")
            if (type != "Manual" && type != "NTP") throw invalid("DateTimeType")
            val zone = op.child("TimeZone")?.text("TZ")
            if (zone != null && zoneOffset(zone) == null) throw Fault(400, "env:Sender", "ter:InvalidArgVal", "InvalidTimeZone")
            var moved: Long? = null
            if (type == "Manual") {
                val utc = op.child("UTCDateTime") ?: throw invalid("UTCDateTime")
                moved = runCatching {
                    val time = utc.child("Time")!!
                    val date = utc.child("Date")!!
                    LocalDateTime.of(date.text("Year")!!.toInt(), date.text("Month")!!.toInt(), date.text("Day")!!.toInt(),
                        time.text("Hour")!!.toInt(), time.text("Minute")!!.toInt(), time.text("Second")!!.toInt())
                        .toEpochSecond(ZoneOffset.UTC)
                }.getOrNull() ?: throw Fault(400, "env:Sender", "ter:InvalidArgVal", "InvalidDateTime")
            }
            dateTimeType = type
            op.text("DaylightSavings")?.let { daylight = it == "true" }
            zone?.let { tz = it }
            moved?.let { skew = it - System.currentTimeMillis() / 1000 }
            emptyList()
        }
        "GetDeviceInformation" -> listOf(
            DeviceXml.leafOf("Manufacturer", manufacturer), DeviceXml.leafOf("Model", model),
            DeviceXml.leafOf("FirmwareVersion", "1.0.0"), DeviceXml.leafOf("SerialNumber", serial),
            DeviceXml.leafOf("HardwareId", "1.0"),
        )
        "GetCapabilities" -> listOf(capabilities(op.children("Category").map { it.text }))
        "GetServices" -> listOfNotNull(DEVICE_NS, MEDIA_NS, PTZ_NS.takeIf { ptz }, IMAGING_NS).map { ns ->
            DeviceXml.of("Service").leaf("Namespace", ns).leaf("XAddr", url(ns))
                .add(DeviceXml.of("Version").leaf("Major", 2).leaf("Minor", 0))
        }
        "GetServiceCapabilities" -> listOf(DeviceXml.of("Capabilities")
            .add(DeviceXml("Network").apply { attributes["NTP"] = "1"; attributes["HostnameFromDHCP"] = "true" })
            .add(DeviceXml("System").apply { attributes["SystemReboot"] = "true" }))
        "GetHostname" -> listOf(DeviceXml.of("HostnameInformation").leaf("FromDHCP", hostnameFromDHCP).leaf("Name", hostname))
        "SetHostname" -> {
            val name = op.text("Name")?.takeIf { Regex("[A-Za-z0-9][A-Za-z0-9.-]{0,62}").matches(it) }
                ?: throw Fault(400, "env:Sender", "ter:InvalidArgVal", "InvalidHostname")
            hostname = name
            emptyList()
        }
        "SetHostnameFromDHCP" -> {
            hostnameFromDHCP = op.text("FromDHCP") == "true"
            listOf(DeviceXml.leafOf("RebootNeeded", false))
        }
        "GetNTP" -> listOf(ntp.copy())
        "SetNTP" -> {
            ntp = DeviceXml.of("NTPInformation").leaf("FromDHCP", op.text("FromDHCP") ?: throw invalid("FromDHCP"))
                .apply { op.children("NTPManual").forEach { add(it.copy()) } }
            emptyList()
        }
        "GetDNS" -> listOf(dns.copy())
        "SetDNS" -> {
            dns = DeviceXml.of("DNSInformation").leaf("FromDHCP", op.text("FromDHCP") ?: throw invalid("FromDHCP")).apply {
                op.children("SearchDomain").forEach { add(it.copy()) }
                op.children("DNSManual").forEach { add(it.copy()) }
            }
            emptyList()
        }
        "GetNetworkDefaultGateway" -> listOf(gateway.copy())
        "SetNetworkDefaultGateway" -> {
            gateway = DeviceXml.of("NetworkGateway").apply {
                op.children("IPv4Address").forEach { add(it.copy()) }
                op.children("IPv6Address").forEach { add(it.copy()) }
            }
            emptyList()
        }
        "GetNetworkProtocols" -> protocols.map { it.copy() }
        "SetNetworkProtocols" -> {
            for (p in op.children("NetworkProtocols")) {
                val at = protocols.indexOfFirst { it.text("Name") == p.text("Name") }
                if (at < 0) throw Fault(400, "env:Sender", "ter:InvalidArgVal", "ServiceNotSupported")
                protocols[at] = p.copy().apply { name = "NetworkProtocols" }
            }
            emptyList()
        }
        "GetNetworkInterfaces" -> interfaces.map { it.copy() }
        "SetNetworkInterfaces" -> {
            val token = op.text("InterfaceToken")
            val current = interfaces.firstOrNull { it.attributes["token"] == token } ?: throw invalid("InvalidNetworkInterface")
            val wanted = op.child("NetworkInterface") ?: throw invalid("NetworkInterface")
            wanted.text("Enabled")?.let { current.set("Enabled", it) }
            wanted.text("MTU")?.let { current.child("Info")?.set("MTU", it) }
            wanted.child("IPv4")?.let { ip ->
                val v4 = current.child("IPv4") ?: DeviceXml.of("IPv4").also { current.add(it) }
                ip.text("Enabled")?.let { v4.set("Enabled", it) }
                val config = v4.child("Config") ?: DeviceXml.of("Config").also { v4.add(it) }
                val manual = ip.children("Manual")
                if (manual.isNotEmpty()) {
                    config.children.removeAll { it.name == "Manual" }
                    config.children.addAll(0, manual.map { it.copy() })
                }
                ip.text("DHCP")?.let { config.set("DHCP", it) }
            }
            listOf(DeviceXml.leafOf("RebootNeeded", false))
        }
        "GetUsers" -> listOf(DeviceXml.of("User").leaf("Username", user).leaf("UserLevel", "Administrator"))
        "GetScopes" -> listOf(
            "onvif://www.onvif.org/type/video_encoder", "onvif://www.onvif.org/Profile/Streaming",
            "onvif://www.onvif.org/name/" + name.replace(" ", "%20"), "onvif://www.onvif.org/hardware/$model",
        ).map { DeviceXml.of("Scopes").leaf("ScopeDef", "Fixed").leaf("ScopeItem", it) }
        "SystemReboot" -> {
            rebootCount++
            listOf(DeviceXml.leafOf("Message", "Rebooting"))
        }
        else -> throw notSupported()
    }

    // endregion

    // region media

    private fun profileXml(source: Int, main: Boolean): DeviceXml {
        val token = profileToken(source, main)
        val encoder = encoders.getValue(if (main) "enc_main_$source" else "enc_sub_$source").copy().apply { name = "VideoEncoderConfiguration" }
        return DeviceXml.of("Profiles").apply { attributes["token"] = token; attributes["fixed"] = "true" }
            .leaf("Name", token)
            .add(DeviceXml.of("VideoSourceConfiguration").apply { attributes["token"] = "VSC_$source" }
                .leaf("Name", "Camera $source").leaf("UseCount", 2).leaf("SourceToken", "VideoSource_$source")
                .add(DeviceXml("Bounds").apply { attributes += mapOf("x" to "0", "y" to "0", "width" to "1920", "height" to "1080") }))
            .add(encoder)
            .apply {
                if (main && ptz) add(DeviceXml.of("PTZConfiguration").apply { attributes["token"] = "PTZ_$source" }
                    .leaf("Name", "PTZ $source").leaf("UseCount", 1).leaf("NodeToken", "PTZNode_1"))
            }
    }

    /** The source number of a profile token this device has, or null. */
    private fun profileSource(token: String?): Pair<Int, Boolean>? {
        val m = Regex("(main|sub)_(\\d+)").matchEntire(token ?: return null) ?: return null
        val source = m.groupValues[2].toInt()
        return if (source in 1..sources) source to (m.groupValues[1] == "main") else null
    }

    private fun resolutions(token: String): List<Pair<Int, Int>> =
        if (token.startsWith("enc_main")) listOf(1920 to 1080, 1280 to 720) else listOf(640 to 360, 352 to 288)

    private fun media(op: DeviceXml): List<DeviceXml> = when (op.name) {
        "GetProfiles" -> (1..sources).flatMap { listOf(profileXml(it, true), profileXml(it, false)) }
        "GetStreamUri" -> {
            val (source, main) = profileSource(op.text("ProfileToken")) ?: throw Fault(400, "env:Sender", "ter:InvalidArgVal", "NoProfile")
            val transport = op.child("StreamSetup")?.child("Transport")?.text("Protocol")
            if (transport != null && transport != "RTSP" && transport != "TCP" && transport != "UDP")
                throw Fault(400, "env:Sender", "ter:InvalidArgVal", "InvalidStreamSetup")
            listOf(DeviceXml.of("MediaUri").leaf("Uri", "rtsp://127.0.0.1:$rtspPort${streamPath(source, main)}")
                .leaf("InvalidAfterConnect", false).leaf("InvalidAfterReboot", false).leaf("Timeout", "PT0S"))
        }
        "GetVideoEncoderConfigurations" -> encoders.values.map { it.copy().apply { name = "Configurations" } }
        "SetVideoEncoderConfiguration" -> {
            val wanted = op.child("Configuration") ?: throw invalid("Configuration")
            val token = wanted.attributes["token"]
            val current = encoders[token] ?: throw Fault(400, "env:Sender", "ter:InvalidArgVal", "NoConfig")
            val width = wanted.child("Resolution")?.text("Width")?.toIntOrNull()
            val height = wanted.child("Resolution")?.text("Height")?.toIntOrNull()
            if (width != null && height != null && (width to height) !in resolutions(token!!))
                throw Fault(400, "env:Sender", "ter:InvalidArgVal", "ConfigModify")
            val encoding = wanted.text("Encoding")
            if (encoding != null && encoding != "H264" && encoding != "JPEG") throw Fault(400, "env:Sender", "ter:InvalidArgVal", "ConfigModify")
            for (child in wanted.children) if (child.name != "UseCount") current.replace(child.copy())
            emptyList()
        }
        "GetVideoEncoderConfigurationOptions" -> {
            val token = op.text("ConfigurationToken")
            if (token != null && token !in encoders) throw Fault(400, "env:Sender", "ter:InvalidArgVal", "NoConfig")
            val sizes = resolutions(token ?: "enc_main")
            listOf(DeviceXml.of("Options")
                .add(DeviceXml.of("QualityRange").leaf("Min", 1).leaf("Max", 10))
                .add(DeviceXml.of("H264").apply {
                    for ((w, h) in sizes) add(DeviceXml.of("ResolutionsAvailable").leaf("Width", w).leaf("Height", h))
                }.add(DeviceXml.of("GovLengthRange").leaf("Min", 1).leaf("Max", 250))
                    .add(DeviceXml.of("FrameRateRange").leaf("Min", 1).leaf("Max", 25))
                    .add(DeviceXml.of("EncodingIntervalRange").leaf("Min", 1).leaf("Max", 1))
                    .leaf("H264ProfilesSupported", "Baseline").leaf("H264ProfilesSupported", "Main")))
        }
        "GetAudioEncoderConfigurations" -> emptyList()
        else -> throw notSupported()
    }

    // endregion

    // region PTZ and imaging

    private fun ptzProfile(op: DeviceXml): String {
        val token = op.text("ProfileToken")
        val (_, main) = profileSource(token) ?: throw Fault(400, "env:Sender", "ter:InvalidArgVal", "NoProfile")
        if (!main) throw Fault(400, "env:Sender", "ter:InvalidArgVal", "NoPTZProfile")
        return token!!
    }

    private fun speed(node: DeviceXml?, attribute: String): Double? =
        node?.attributes?.get(attribute)?.let { it.toDoubleOrNull()?.takeIf { v -> v in -1.0..1.0 } ?: throw invalid("Velocity") }

    private fun ptzOp(op: DeviceXml): List<DeviceXml> = when (op.name) {
        "GetNodes" -> listOf(DeviceXml.of("PTZNode").apply { attributes["token"] = "PTZNode_1" }.leaf("Name", "PTZ")
            .add(DeviceXml.of("SupportedPTZSpaces")
                .add(DeviceXml.of("ContinuousPanTiltVelocitySpace")
                    .leaf("URI", "http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace")
                    .add(DeviceXml.of("XRange").leaf("Min", -1).leaf("Max", 1))
                    .add(DeviceXml.of("YRange").leaf("Min", -1).leaf("Max", 1)))
                .add(DeviceXml.of("ContinuousZoomVelocitySpace")
                    .leaf("URI", "http://www.onvif.org/ver10/tptz/ZoomSpaces/ZoomGenericSpeedSpace")
                    .add(DeviceXml.of("XRange").leaf("Min", -1).leaf("Max", 1))))
            .leaf("MaximumNumberOfPresets", MAX_PRESETS).leaf("HomeSupported", true))
        "ContinuousMove" -> {
            val profile = ptzProfile(op)
            val velocity = op.child("Velocity") ?: throw invalid("Velocity")
            val panTilt = velocity.child("PanTilt")
            // The move is only logged: no position changes, and an optional Timeout in the request
            // is ignored, where a real camera keeps moving until a Stop or the timeout.
            moveLog += Move(profile, speed(panTilt, "x"), speed(panTilt, "y"), speed(velocity.child("Zoom"), "x"))
            emptyList()
        }
        "Stop" -> {
            val profile = ptzProfile(op)
            stopLog += Stop(profile, op.text("PanTilt") != "false", op.text("Zoom") != "false")
            emptyList()
        }
        "GetPresets" -> presets.getValue(ptzProfile(op)).map { (token, name) ->
            DeviceXml.of("Preset").apply { attributes["token"] = token }.leaf("Name", name)
        }
        "SetPreset" -> {
            val list = presets.getValue(ptzProfile(op))
            val given = op.text("PresetToken")
            if (given != null && given !in list) throw Fault(400, "env:Sender", "ter:InvalidArgVal", "NoToken")
            if (given == null && list.size >= MAX_PRESETS) throw Fault(400, "env:Receiver", "ter:Action", "TooManyPresets")
            val token = given ?: "Preset_${++presetCount}"
            list[token] = op.text("PresetName") ?: token
            listOf(DeviceXml.leafOf("PresetToken", token))
        }
        "GotoPreset", "RemovePreset" -> {
            val list = presets.getValue(ptzProfile(op))
            val token = op.text("PresetToken")
            if (token !in list) throw Fault(400, "env:Sender", "ter:InvalidArgVal", "NoToken")
            if (op.name == "RemovePreset") list.remove(token)
            emptyList()
        }
        "GotoHomePosition" -> {
            // The call is only logged; no position is kept, so the camera does not move.
            homeLog += ptzProfile(op)
            emptyList()
        }
        else -> throw notSupported()
    }

    private fun imagingSource(op: DeviceXml): String =
        op.text("VideoSourceToken")?.takeIf { it in imaging } ?: throw Fault(400, "env:Sender", "ter:InvalidArgVal", "NoSource")

    private fun imagingOp(op: DeviceXml): List<DeviceXml> = when (op.name) {
        "GetImagingSettings" -> listOf(imaging.getValue(imagingSource(op)).copy())
        "SetImagingSettings" -> {
            val current = imaging.getValue(imagingSource(op))
            val wanted = op.child("ImagingSettings") ?: throw invalid("ImagingSettings")
            wanted.children.firstOrNull { it.children.isEmpty() && it.name in LEVELS && (it.text.toDoubleOrNull() ?: -1.0) !in 0.0..100.0 }
                ?.let { throw Fault(400, "env:Sender", "ter:InvalidArgVal", "SettingsInvalid") }
            for (child in wanted.children) {
                val old = current.child(child.name)
                if (old != null && child.children.isNotEmpty()) {
                    // A group sets only the fields it names.
                    for (field in child.children) old.replace(field.copy())
                } else current.replace(child.copy())
            }
            emptyList()
        }
        "GetOptions" -> listOf(DeviceXml.of("ImagingOptions").apply {
            for (level in LEVELS) add(DeviceXml.of(level).leaf("Min", 0).leaf("Max", 100))
        }.leaf("IrCutFilterModes", "ON").leaf("IrCutFilterModes", "OFF").leaf("IrCutFilterModes", "AUTO")
            .add(DeviceXml.of("Focus").leaf("AutoFocusModes", "AUTO").leaf("AutoFocusModes", "MANUAL"))
            .add(DeviceXml.of("WideDynamicRange").leaf("Mode", "OFF").leaf("Mode", "ON")))
        "GetMoveOptions" -> listOf(DeviceXml.of("MoveOptions").add(
            DeviceXml.of("Continuous").add(DeviceXml.of("Speed").leaf("Min", -1).leaf("Max", 1)),
        ))
        "Move" -> {
            val source = imagingSource(op)
            val speed = op.child("Focus")?.child("Continuous")?.text("Speed")?.toDoubleOrNull()
                ?.takeIf { it in -1.0..1.0 } ?: throw invalid("Focus")
            // The focus move is only logged. No lens state is kept, so GetImagingSettings reports
            // the same Focus values after any number of moves.
            focusMoveLog += source to speed
            emptyList()
        }
        "Stop" -> {
            focusStopLog += imagingSource(op)
            emptyList()
        }
        else -> throw notSupported()
    }

    // endregion

    companion object {
        const val DEVICE_NS = "http://www.onvif.org/ver10/device/wsdl"
        const val MEDIA_NS = "http://www.onvif.org/ver10/media/wsdl"
        const val PTZ_NS = "http://www.onvif.org/ver20/ptz/wsdl"
        const val IMAGING_NS = "http://www.onvif.org/ver20/imaging/wsdl"

        private const val MAX_PRESETS = 32

        private val SERVICES = mapOf(
            DEVICE_NS to "/onvif/device_service",
            MEDIA_NS to "/onvif/media_service",
            PTZ_NS to "/onvif/ptz_service",
            IMAGING_NS to "/onvif/imaging_service",
        )
        private val PREFIXES = mapOf(DEVICE_NS to "tds", MEDIA_NS to "trt", PTZ_NS to "tptz", IMAGING_NS to "timg")

        /** Operations a device answers before any login. */
        private val PRE_AUTH = setOf("GetSystemDateAndTime", "GetCapabilities", "GetServices", "GetServiceCapabilities", "GetHostname")

        private val LEVELS = listOf("Brightness", "ColorSaturation", "Contrast", "Sharpness")

        /** The token of [source]'s main or sub profile. */
        fun profileToken(source: Int, main: Boolean): String = (if (main) "main_" else "sub_") + source

        /** The RTSP path [source]'s main or sub profile streams from. */
        fun streamPath(source: Int, main: Boolean): String = "/stream/" + profileToken(source, main)
    }
}
