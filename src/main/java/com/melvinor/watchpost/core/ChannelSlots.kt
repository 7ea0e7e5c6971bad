/*
 * Turns the children of an ISAPI input proxy search response into DiscoveredDevice entries.
 * searchNetwork fetches the response and converts each child with discoveredDevice, skipping hits
 * without a usable host. It then keeps only the first device per host and sorts the rest by host
 * using numericCompare.
 */
package com.melvinor.watchpost.core

// Building a DiscoveredDevice from a single hit returned by the ISAPI network search
fun discoveredDevice(hikvisionSearch: XMLTree): DiscoveredDevice? {
    val host = hikvisionSearch.text("ipAddress") ?: hikvisionSearch.text("ipV4Address")
    if (host.isNullOrEmpty() || host == "0.0.0.0") return null
    val device = DiscoveredDevice(host)

    // A port outside 0..65535 or not parsing becomes null, so no onvifURL is built.
    val port = hikvisionSearch.text("managePortNo")?.toIntOrNull()
        ?.takeIf { it in 0..65535 }

    // A missing proxyProtocol counts as HIKVISION, and uppercase makes the match case-insensitive.
    val protocol = (hikvisionSearch.text("proxyProtocol") ?: "HIKVISION").uppercase()
    if (protocol == "HIKVISION") {
        device.sources = setOf(DiscoveredDevice.Source.Sadp)
        device.sadpModel = hikvisionSearch.text("model")?.takeIf { it.isNotEmpty() }
    } else {
        device.sources = setOf(DiscoveredDevice.Source.Onvif)
        device.onvifHardware = hikvisionSearch.text("model")?.takeIf { it.isNotEmpty() }
        port?.let { device.onvifURL = "http://$host:$it/onvif/device_service" }
    }
    device.serial = hikvisionSearch.text("serialNumber")?.takeIf { it.isNotEmpty() }
    device.mac = (hikvisionSearch.text("macAddress") ?: hikvisionSearch.text("MACAddress"))
        ?.takeIf { it.isNotEmpty() }?.uppercase()
    (hikvisionSearch.text("activated") ?: hikvisionSearch.text("isActivated"))
        ?.let { device.activated = it == "true" }
    return device
}

// Searching the network for devices through the ISAPI input proxy search
suspend fun HikvisionDevice.searchNetwork(): List<DiscoveredDevice> {
    val root = try {
        isapi().get("/ISAPI/ContentMgmt/InputProxy/search")
    } catch (_: ISAPIError.NotSupported) {
        return emptyList()
    }

    val seen = mutableSetOf<String>() // Hosts already seen, to drop duplicates
    val collection = mutableListOf<DiscoveredDevice>()

    for (body in root.children) {
        val device = discoveredDevice(body)
        if (device != null) collection += device
    }
    // seen.add returns false for a repeated host, so only its first occurrence survives.
    val output = collection.filter { seen.add(it.host) }

    return output.sortedWith { a, b -> numericCompare(a.host, b.host) }
}
