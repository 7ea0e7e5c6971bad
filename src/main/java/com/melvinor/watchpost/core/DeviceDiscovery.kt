package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Device discovery over UDP in three dialects (Xiongmai, SADP, ONVIF),
 * each answer ending up as a single [DiscoveredDevice].
 */
object DeviceDiscovery {
    const val multicastGroup = "239.255.255.250"

    private val whitespace = Regex("\\s+")

    /**
     * The one address discovery searches when set (tests and the start point it at this
     * machine): every query goes to it instead of a broadcast or multicast address, and the
     * sweep covers it alone. Null, the default, searches the networks of the local interfaces.
     */
    @Volatile
    var target: String? = null

    /** The interfaces searches go out on: the local ones, or one holding just [target]. */
    internal fun interfaces(): List<LocalInterface> =
        target?.let { listOf(LocalInterface("lo", IPv4Network.number(it) ?: 0u, UInt.MAX_VALUE)) }
            ?: LocalInterface.all()

    /** Name of the local interface whose network contains [containing], if any. */
    fun localInterface(containing: String): String? =
        LocalInterface.all().firstOrNull { it.contains(containing) }?.name

    /**
     * One scan over all local interfaces, deduplicated by host. All three dialects go out on
     * every interface; the sorted list is emitted again whenever a new answer changes it.
     */
    fun scan(duration: Duration = 3.seconds): Flow<List<DiscoveredDevice>> = channelFlow {
        val interfaces = interfaces()
        // One id serves both probes; ONVIF sends it lowercase and SADP uppercase.
        val uuid = newUUID()
        val onvifPacket = onvifQuery(uuid)
        val sadpPacket = sadpQuery(uuid)

        // Interfaces whose socket fails to bind are left out of sending and receiving.
        val unicast = interfaces.mapNotNull { li -> udp(bind = li.addressString, port = 0)?.also { it.useInterface(li.addressString) }?.let { li to it } }
        // If this port cannot be bound, the listener is null and is omitted from the sockets read.
        val listener = udp(bind = null, port = xiongmaiPort)
        // The SADP socket joins the multicast group on every interface.
        val sadp = udp(bind = null, port = sadpPort)?.also { udp ->
            for (li in interfaces) udp.joinGroup(multicastGroup, li.addressString)
        }
        val all = unicast.map { it.second } + listOfNotNull(listener, sadp)

        val results = Results()

        val incoming = Channel<Pair<ByteArray, String>>(capacity = Channel.UNLIMITED)
        val readers = all.map { udp ->
            launch {
                // The 100 ms receive timeout lets each reader notice cancellation. trySend on an
                // unlimited channel never suspends or drops, so a slow consumer cannot stall a
                // socket.
                while (isActive) udp.receive(timeoutMillis = 100)?.let { incoming.trySend(it) }
            }
        }

        // Xiongmai by broadcast, ONVIF and SADP by multicast, on every interface.
        fun sendQueries() {
            for ((li, udp) in unicast) {
                udp.send(xiongmaiQuery, to = li.broadcast, port = xiongmaiPort)
                // The limited broadcast goes out alongside the subnet broadcast on every
                // interface.
                udp.send(xiongmaiQuery, to = target ?: "255.255.255.255", port = xiongmaiPort)
                udp.send(onvifPacket, to = target ?: multicastGroup, port = onvifPort)
                udp.send(sadpPacket, to = target ?: multicastGroup, port = sadpPort)
            }
        }
        try {
            val start = TimeSource.Monotonic.markNow()
            sendQueries()
            var resent = false
            while (true) {
                val remaining = duration - start.elapsedNow()
                if (remaining <= Duration.ZERO) break
                // Queries go out exactly twice: at start and once after 1 s. With the default 3 s
                // scan, that is at about 0 s and 1 s.
                if (!resent && start.elapsedNow() >= 1.seconds) { sendQueries(); resent = true }
                // The wait is capped at 100 ms so the resend check and the deadline are
                // re-evaluated even when nothing arrives. A timeout just loops back to recompute
                // the remaining time.
                val (data, addressString) = withTimeoutOrNull(minOf(remaining, 100.milliseconds)) { incoming.receive() } ?: continue
                // A packet matching none of the three formats is dropped without affecting
                // results.
                val device = parseXiongmai(data, addressString)
                    ?: parseSADP(data, addressString)
                    ?: parseONVIF(data, addressString)
                    ?: continue
                // The interface whose network holds the device's host, else the reply's source address.
                device.interfaceName = (interfaces.firstOrNull { it.contains(device.host) }
                    ?: interfaces.firstOrNull { it.contains(addressString) })?.name
                // False when the host a device reports lies outside every local network, even
                // though its reply arrived.
                device.sameSubnet = interfaces.any { it.contains(device.host) }
                if (results.add(device)) send(results.sorted)
            }
        } finally {
            // This runs on normal end, error and collector cancellation alike, so every socket is
            // closed even when collection stops early.
            readers.forEach { it.cancel() }; all.forEach { it.close() }
        }
        // This is reached only when the loop ends by deadline. Cancellation or an error skips the
        // journal entry.
        val found = results.sorted.joinToString(", ") { "${it.host} ${it.vendor.rawValue}" }
        DeviceJournal.shared.log("discovery", "scan ${interfaces.joinToString(" ") { it.name }} → ${found.ifEmpty { "nothing" }}")
    }.flowOn(platformIO)

    /** Collected answers, one per host; repeat answers are merged into the first. */
    class Results {
        private val devices = mutableMapOf<String, DiscoveredDevice>()

        fun add(d: DiscoveredDevice): Boolean {
            // The first answer for a host stores a copy, so later merges never touch the caller's
            // object, and it always counts as a change.
            val hit = devices[d.host] ?: run { devices[d.host] = d.copy(); return true }
            val before = hit.copy()
            hit.merge(d)
            // True only when merging altered the stored entry. Repeat answers with nothing new
            // therefore emit no list.
            return hit != before
        }

        // Entries are copied so emitted lists do not change under later merges.
        val sorted: List<DiscoveredDevice> get() = devices.values.map { it.copy() }.sortedBy { sortKey(it.host) }
    }

    const val xiongmaiPort = 34569
    const val onvifPort = 3702
    const val sadpPort = 37020

    // --- Payloads ---

    /** 20 bytes: 0xFF header byte, command 1530 (0x05FA, little-endian) at offset 14. */
    internal val xiongmaiQuery: ByteArray =
        byteArrayOf(0xFF.toByte(), 0, 0, 0) +
            ByteArray(10) +
            byteArrayOf(0xFA.toByte(), 0x05) +
            ByteArray(4)

    /** WS-Discovery Probe for NetworkVideoTransmitter; the message id is lowercase. */
    internal fun onvifQuery(id: String): ByteArray = """<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:dn="http://www.onvif.org/ver10/network/wsdl"><s:Header><a:Action s:mustUnderstand="1">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action><a:MessageID>uuid:${id.lowercase()}</a:MessageID><a:ReplyTo><a:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address></a:ReplyTo><a:To s:mustUnderstand="1">urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To></s:Header><s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body></s:Envelope>""".encodeToByteArray()

    /** SADP inquiry probe; the UUID is uppercase. */
    internal fun sadpQuery(id: String): ByteArray = """<?xml version="1.0" encoding="utf-8"?><Probe><Uuid>${id.uppercase()}</Uuid><Types>inquiry</Types></Probe>""".encodeToByteArray()

    // --- Parser ---

    /** Header: 0xFF at offset 0, message id 1531 (little-endian) at offset 14; JSON from offset 20 up to the first nul byte. */
    internal fun parseXiongmai(data: ByteArray, source: String): DiscoveredDevice? {
        // A packet of 20 bytes or fewer has a header but no JSON and is rejected. Bytes FB 05 at
        // offsets 14–15 give 0x05FB = 1531.
        if (data.size <= 20 || u8(data, 0) != 0xFF || (u8(data, 14) or (u8(data, 15) shl 8)) != 1531) return null
        // The JSON ends at the first nul byte after the header, or at the end of the packet if
        // there is none.
        val length = (20 until data.size).firstOrNull { data[it].toInt() == 0 } ?: data.size
        // "NetWork.NetCommon" must be a JSON object; any other value rejects the packet.
        val net = JSONValue.parse(data.copyOfRange(20, length))?.get("NetWork.NetCommon")?.takeIf { it.obj != null } ?: return null
        return DiscoveredDevice(
            host = net.get("HostIP")?.string?.let(XiongmaiField::ipv4) ?: source,
            sources = setOf(DiscoveredDevice.Source.Xiongmai),
            channels = net.get("ChannelNum")?.int,
            serial = nonEmpty(net.get("SN")?.string),
            mac = nonEmpty(net.get("MAC")?.string)?.uppercase(),
            dvripPort = net.get("TCPPort")?.int?.takeIf { it in 0..65535 },
        )
    }

    /** Parses a SADP ProbeMatch reply. */
    internal fun parseSADP(data: ByteArray, source: String): DiscoveredDevice? {
        val xml = XMLTree.parse(data)?.takeIf { it.name == "ProbeMatch" } ?: return null
        // Missing or non-numeric counts count as zero; a total of zero leaves channels null.
        val analog = xml.text("AnalogChannelNum")?.toIntOrNull() ?: 0
        val digital = xml.text("DigitalChannelNum")?.toIntOrNull() ?: 0
        return DiscoveredDevice(
            host = nonEmpty(xml.text("IPv4Address")) ?: source,
            sources = setOf(DiscoveredDevice.Source.Sadp),
            channels = (analog + digital).takeIf { it > 0 },
            serial = nonEmpty(xml.text("DeviceSN")),
            mac = nonEmpty(xml.text("MAC"))?.replace("-", ":")?.uppercase(),
            sadpModel = nonEmpty(xml.text("DeviceDescription")),
            activated = xml.text("Activated")?.let { it == "true" },
            httpPort = xml.text("HttpPort")?.toIntOrNull()?.takeIf { it in 0..65535 },
        )
    }

    internal fun parseONVIF(data: ByteArray, source: String): DiscoveredDevice? {
        val body = XMLTree.parse(data)?.child("Body") ?: return null
        val match = body.child("ProbeMatches")?.child("ProbeMatch") ?: return null

        val types = match.text("Types").orEmpty()
        val addresses = (match.text("XAddrs").orEmpty()).split(whitespace).filter(String::isNotEmpty)
        // Without the type string, an ONVIF service address still qualifies the answer.
        if ("NetworkVideoTransmitter" !in types && addresses.none { "/onvif/" in it }) return null

        val d = DiscoveredDevice(host = source, sources = setOf(DiscoveredDevice.Source.Onvif))
        // Prefer the address whose host sent the answer.
        d.onvifURL = addresses.firstOrNull { URLParts.host(it) == source } ?: addresses.firstOrNull()
        for (scope in match.text("Scopes").orEmpty().split(whitespace).filter(String::isNotEmpty)) {
            onvifValue(scope, "onvif://www.onvif.org/name/")?.let { d.onvifName = it }
            onvifValue(scope, "onvif://www.onvif.org/hardware/")?.let { d.onvifHardware = it }
        }
        return d
    }

    private fun onvifValue(scope: String, prefix: String): String? {
        // Only the scope is lowercased, so the prefixes must be lowercase; the value after the
        // prefix keeps its case.
        if (!scope.lowercase().startsWith(prefix)) return null
        return nonEmpty(with(URLParts) { scope.drop(prefix.length).percentDecoded() })
    }

    private fun nonEmpty(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A host that IPv4Network.number cannot parse sorts after every numeric address.
     */
    internal fun sortKey(host: String): Long = IPv4Network.number(host)?.toLong() ?: Long.MAX_VALUE

    internal fun udp(bind: String?, port: Int): PlatformUDP? = try {
        PlatformUDP(bind = bind, port = port)
    } catch (error: TCPError) {
        null
    }
}
