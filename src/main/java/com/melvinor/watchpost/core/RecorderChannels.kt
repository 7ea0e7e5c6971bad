package com.melvinor.watchpost.core

import kotlin.time.Duration.Companion.seconds

/**
 * Build a DiscoveredDevice from one `NetLocalSearch` entry; null when the
 * host is absent or `0.0.0.0`.
 */
fun discoveredDevice(recorderSearch: JSONValue): DiscoveredDevice? {
    val host = recorderSearch["HostIP"]?.string?.let { XiongmaiField.ipv4(it) }
    if (host == null || host == "0.0.0.0") return null
    return DiscoveredDevice(
        host = host,
        sources = setOf(DiscoveredDevice.Source.Xiongmai),
        channels = recorderSearch["ChannelNum"]?.int,
        serial = recorderSearch["SN"]?.string?.takeIf { it.isNotEmpty() },
        mac = recorderSearch["MAC"]?.string?.takeIf { it.isNotEmpty() }?.uppercase(),
        dvripPort = recorderSearch["TCPPort"]?.int?.takeIf { it in 0..65535 },
        httpPort = recorderSearch["HttpPort"]?.int?.takeIf { it in 0..65535 },
    )
}

/**
 * Asks the recorder for its `NetLocalSearch` results and returns the devices
 * found, one per host, sorted by address.
 */
suspend fun XiongmaiDevice.searchNetwork(): List<DiscoveredDevice> {
    val resp = session()
        .request(DVRIPClient.MessageID.ConfigGet.rawValue, JSONValue.obj("Name" to "NetLocalSearch"), timeout = 20.seconds)
    // Any ret other than 100 fails the whole search; a reply with no ret is accepted.
    resp.ret?.let { if (it != 100) throw DVRIPError.Failure(it, "NetLocalSearch") }
    val seen = mutableSetOf<String>()
    return resp.body["NetLocalSearch"]?.array.orEmpty()
        .mapNotNull(::discoveredDevice)
        .filter { seen.add(it.host) }
        .sortedBy { DeviceRegistry.addressKey(it.host) }
}
