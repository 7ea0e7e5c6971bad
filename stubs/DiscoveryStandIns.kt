// Plain stand-ins for the answers devices give to the app's network search (the Xiongmai UDP query, WS-Discovery,
// SADP, SSDP and mDNS), each answering for a stand-in device on this machine, so the app's discovery code can run
// in tests and the start; not any real device's responder. They listen on 127.0.0.1 only and answer by unicast.
package com.melvinor.watchpost.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * A UDP responder on 127.0.0.1:[port] (0 = any free port). The address is shared (SO_REUSEADDR), as the app binds
 * some discovery ports itself; a datagram to 127.0.0.1 reaches the socket bound to that address. Each datagram goes
 * to [answer]; a non-null answer is sent back to its sender. Stops on [close].
 */
abstract class UDPResponder(port: Int, name: String) : AutoCloseable {
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    }
    private val reader = Thread({ loop() }, name).apply { isDaemon = true; start() }
    @Volatile private var answered = 0

    /** The bound port. */
    val port: Int get() = socket.localPort

    /** How many queries were answered. */
    val answers: Int get() = answered

    /** The answer to one datagram, or null to stay silent. */
    protected abstract fun answer(data: ByteArray, from: InetSocketAddress): ByteArray?

    private fun loop() {
        val buffer = ByteArray(65_536)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketException) {
                break
            }
            val from = InetSocketAddress(packet.address, packet.port)
            val reply = runCatching { answer(buffer.copyOf(packet.length), from) }.getOrNull() ?: continue
            runCatching { socket.send(DatagramPacket(reply, reply.size, from)) }.onSuccess { answered++ }
        }
    }

    override fun close() {
        socket.close()
        reader.join(2000)
    }
}

/**
 * Answers the Xiongmai search (a 0xFF-headed packet with message 1530) on UDP [port] (34569) with message 1531 and
 * the `NetWork.NetCommon` of a DVRIP device at 127.0.0.1:[dvripPort].
 */
class XiongmaiSearchResponder(
    val dvripPort: Int,
    val serial: String = "xmstandin0001",
    val mac: String = "02:00:00:00:03:01",
    val channels: Int = 1,
    port: Int = 34569,
) : UDPResponder(port, "xiongmai-search") {
    override fun answer(data: ByteArray, from: InetSocketAddress): ByteArray? {
        if (data.size < 20 || data[0] != 0xFF.toByte()) return null
        if ((data[14].toInt() and 0xFF) or ((data[15].toInt() and 0xFF) shl 8) != 1530) return null
        // The address as the device writes it: hex, first octet in the lowest byte.
        val ip = "0x%02X%02X%02X%02X".format(1, 0, 0, 127)
        val json = "{\"NetWork.NetCommon\":{\"ChannelNum\":$channels,\"HostIP\":\"$ip\"," +
            "\"MAC\":\"$mac\",\"SN\":\"$serial\",\"TCPPort\":$dvripPort}}"
        val payload = json.encodeToByteArray() + byteArrayOf(0)
        val head = ByteArray(20)
        head[0] = 0xFF.toByte()
        head[1] = 0x01
        System.arraycopy(data, 8, head, 8, 4) // the query's sequence
        head[14] = (1531 and 0xFF).toByte()
        head[15] = (1531 shr 8).toByte()
        for (i in 0 until 4) head[16 + i] = (payload.size shr (8 * i)).toByte()
        return head + payload
    }
}

/**
 * Answers a WS-Discovery `Probe` on UDP [port] (3702) for [onvif]: a `ProbeMatches` naming its device service,
 * the NetworkVideoTransmitter type and its name and hardware scopes. A probe for other types gets no answer.
 */
class WSDiscoveryResponder(val onvif: ONVIFStandIn, port: Int = 3702) : UDPResponder(port, "ws-discovery") {
    private val endpoint = "urn:uuid:" + UUID.randomUUID()
    private var sequence = 0

    override fun answer(data: ByteArray, from: InetSocketAddress): ByteArray? {
        val envelope = DeviceXml.parse(data) ?: return null
        val probe = envelope.child("Body")?.child("Probe") ?: return null
        val types = probe.text("Types").orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (types.any { it.substringAfter(':') != "NetworkVideoTransmitter" && it.substringAfter(':') != "Device" }) return null
        val relates = envelope.child("Header")?.text("MessageID").orEmpty()
        val scopes = listOf(
            "onvif://www.onvif.org/type/video_encoder", "onvif://www.onvif.org/Profile/Streaming",
            "onvif://www.onvif.org/name/" + onvif.name.replace(" ", "%20"), "onvif://www.onvif.org/hardware/" + onvif.model,
        ).joinToString(" ")
        sequence++
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\"" +
            " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">" +
            "<s:Header><a:MessageID>uuid:${UUID.randomUUID()}</a:MessageID><a:RelatesTo>${DeviceXml.escape(relates)}</a:RelatesTo>" +
            "<a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To>" +
            "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</a:Action>" +
            "<d:AppSequence InstanceId=\"1\" MessageNumber=\"$sequence\"/></s:Header>" +
            "<s:Body><d:ProbeMatches><d:ProbeMatch><a:EndpointReference><a:Address>$endpoint</a:Address></a:EndpointReference>" +
            "<d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>${DeviceXml.escape(scopes)}</d:Scopes>" +
            "<d:XAddrs>${onvif.deviceService}</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>" +
            "</d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>").encodeToByteArray()
    }
}

/**
 * Answers an SADP inquiry (`<Probe><Uuid/><Types>inquiry</Types></Probe>`) on UDP [port] (37020) for [isapi]: a
 * `ProbeMatch` with its serial, model, MAC, HTTP port and channel counts, read from its device blocks.
 */
class SADPResponder(val isapi: ISAPIStandIn, port: Int = 37020) : UDPResponder(port, "sadp") {
    override fun answer(data: ByteArray, from: InetSocketAddress): ByteArray? {
        val probe = DeviceXml.parse(data)?.takeIf { it.name == "Probe" } ?: return null
        if (!probe.text("Types").equals("inquiry", ignoreCase = true)) return null
        val info = isapi.block("System/deviceInfo")?.let { DeviceXml.parse(it) }
        val proxies = isapi.block("ContentMgmt/InputProxy/channels")?.let { DeviceXml.parse(it) }
        val inputs = isapi.block("System/Video/inputs/channels")?.let { DeviceXml.parse(it) }
        val match = DeviceXml.of("ProbeMatch")
            .leaf("Uuid", probe.text("Uuid").orEmpty()).leaf("Types", "inquiry")
            .leaf("DeviceDescription", info?.text("model") ?: isapi.model)
            .leaf("DeviceSN", info?.text("serialNumber") ?: isapi.serial)
            .leaf("MAC", isapi.mac.replace(':', '-'))
            .leaf("IPv4Address", "127.0.0.1").leaf("HttpPort", isapi.port)
            .leaf("AnalogChannelNum", inputs?.children?.size ?: 0)
            .leaf("DigitalChannelNum", proxies?.children?.size ?: 0)
            .leaf("Activated", true)
        return match.document().encodeToByteArray()
    }
}

/**
 * Answers an SSDP `M-SEARCH` (MAN "ssdp:discover"; ST ssdp:all, upnp:rootdevice, the device type or its uuid) on
 * UDP [port] (1900) with a LOCATION on 127.0.0.1, and serves that description (`root/device` with manufacturer,
 * model, friendly name) over HTTP on a port of its own ([descriptionPort]).
 */
class SSDPResponder(
    val manufacturer: String,
    val model: String,
    val friendlyName: String,
    val serial: String = "ssdpstandin0001",
    port: Int = 1900,
) : UDPResponder(port, "ssdp") {
    private val uuid = UUID.randomUUID().toString()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pool = Executors.newCachedThreadPool { Thread(it, "ssdp-description").apply { isDaemon = true } }

    /** The port the description is served on. */
    val descriptionPort: Int get() = http.address.port

    init {
        http.createContext(PATH) { ex ->
            ex.use {
                it.requestBody.use { body -> body.readBytes() }
                if (it.requestMethod != "GET" || it.requestURI.path != PATH) {
                    it.sendResponseHeaders(404, -1)
                    return@use
                }
                val bytes = description().encodeToByteArray()
                it.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
                it.sendResponseHeaders(200, bytes.size.toLong())
                it.responseBody.use { out -> out.write(bytes) }
            }
        }
        http.executor = pool
        http.start()
    }

    private fun description(): String = DeviceXml.of("root").apply { attributes["xmlns"] = "urn:schemas-upnp-org:device-1-0" }
        .add(DeviceXml.of("specVersion").leaf("major", 1).leaf("minor", 0))
        .add(DeviceXml.of("device").leaf("deviceType", DEVICE_TYPE).leaf("friendlyName", friendlyName)
            .leaf("manufacturer", manufacturer).leaf("modelName", model).leaf("modelNumber", model)
            .leaf("serialNumber", serial).leaf("UDN", "uuid:$uuid"))
        .document()

    override fun answer(data: ByteArray, from: InetSocketAddress): ByteArray? {
        val lines = data.decodeToString().split("\r\n", "\n")
        if (!lines.first().startsWith("M-SEARCH * HTTP/1.1")) return null
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().uppercase() to it.substringAfter(':').trim() }
        if (headers["MAN"]?.trim('"') != "ssdp:discover") return null
        val st = headers["ST"] ?: return null
        val answerST = when (st) {
            "ssdp:all", "upnp:rootdevice" -> "upnp:rootdevice"
            DEVICE_TYPE, "uuid:$uuid" -> st
            else -> return null
        }
        return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
            "LOCATION: http://127.0.0.1:$descriptionPort$PATH\r\nSERVER: Linux/5.10 UPnP/1.0 StandIn/1.0\r\n" +
            "ST: $answerST\r\nUSN: uuid:$uuid::$answerST\r\n\r\n").encodeToByteArray()
    }

    override fun close() {
        super.close()
        http.stop(0)
        pool.shutdownNow()
    }

    private companion object {
        const val PATH = "/description.xml"
        const val DEVICE_TYPE = "urn:schemas-upnp-org:device:Basic:1"
    }
}

/**
 * Answers mDNS questions on UDP [port] (5353) for [services] on the host `<[hostName]>.local` at 127.0.0.1: a PTR
 * question for a service type gets the PTR of its instance, with the SRV (the service's port), TXT and A records
 * alongside. The answer goes back by unicast with the query's id and the questions answered.
 */
class MDNSResponder(
    val services: List<Service>,
    val hostName: String = "standin",
    port: Int = 5353,
) : UDPResponder(port, "mdns") {

    /** One advertised service: its type (`_onvif._tcp`), instance name and TCP port. */
    data class Service(val type: String, val instance: String, val port: Int)

    override fun answer(data: ByteArray, from: InetSocketAddress): ByteArray? {
        if (data.size < 12 || (data[2].toInt() and 0x80) != 0) return null // answers are not questions
        val count = u16(data, 4)
        var pos = 12
        val asked = mutableListOf<Triple<String, Int, Int>>()
        for (i in 0 until count) {
            val (name, next) = readName(data, pos) ?: break
            if (next + 4 > data.size) break
            asked += Triple(name, u16(data, next), u16(data, next + 2) and 0x7FFF)
            pos = next + 4
        }
        val matched = asked.filter { (name, type, _) ->
            (type == 12 || type == 255) && services.any { "${it.type}.local".equals(name, ignoreCase = true) }
        }
        if (matched.isEmpty()) return null
        val questions = ByteArrayOutputStream()
        val answers = ByteArrayOutputStream()
        val extras = ByteArrayOutputStream()
        var answerCount = 0
        var extraCount = 0
        val host = "$hostName.local"
        for ((name, type, klass) in matched) {
            writeName(questions, name); short(questions, type); short(questions, klass)
            for (s in services.filter { "${it.type}.local".equals(name, ignoreCase = true) }) {
                val instance = "${s.instance}.${s.type}.local"
                record(answers, "${s.type}.local", 12, 0x0001, name(instance)); answerCount++
                record(extras, instance, 33, 0x8001, ByteArrayOutputStream().apply {
                    short(this, 0); short(this, 0); short(this, s.port); writeName(this, host)
                }.toByteArray()); extraCount++
                record(extras, instance, 16, 0x8001, byteArrayOf(0)); extraCount++
            }
        }
        record(extras, host, 1, 0x8001, byteArrayOf(127, 0, 0, 1)); extraCount++
        val out = ByteArrayOutputStream()
        out.write(data, 0, 2) // the query's id
        short(out, 0x8400) // a response, authoritative
        short(out, matched.size); short(out, answerCount); short(out, 0); short(out, extraCount)
        out.write(questions.toByteArray()); out.write(answers.toByteArray()); out.write(extras.toByteArray())
        return out.toByteArray()
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    private fun short(out: ByteArrayOutputStream, v: Int) { out.write(v shr 8 and 0xFF); out.write(v and 0xFF) }

    private fun name(name: String): ByteArray = ByteArrayOutputStream().apply { writeName(this, name) }.toByteArray()

    private fun writeName(out: ByteArrayOutputStream, name: String) {
        for (label in name.split('.').filter { it.isNotEmpty() }) {
            val bytes = label.encodeToByteArray()
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)
    }

    private fun record(out: ByteArrayOutputStream, owner: String, type: Int, klass: Int, rdata: ByteArray) {
        writeName(out, owner); short(out, type); short(out, klass)
        short(out, 0); short(out, 120) // TTL 120 s
        short(out, rdata.size); out.write(rdata)
    }

    /** A DNS name at [start] (labels, compression pointers followed) and the offset after it. */
    private fun readName(b: ByteArray, start: Int): Pair<String, Int>? {
        val labels = mutableListOf<String>()
        var pos = start
        var end: Int? = null
        var jumps = 0
        while (pos < b.size) {
            val len = b[pos].toInt() and 0xFF
            when {
                len == 0 -> return labels.joinToString(".") to (end ?: (pos + 1))
                len and 0xC0 == 0xC0 -> {
                    if (pos + 1 >= b.size || jumps++ > 10) return null
                    if (end == null) end = pos + 2
                    pos = ((len and 0x3F) shl 8) or (b[pos + 1].toInt() and 0xFF)
                }
                else -> {
                    if (pos + 1 + len > b.size) return null
                    labels += String(b, pos + 1, len, Charsets.UTF_8)
                    pos += 1 + len
                }
            }
        }
        return null
    }
}
