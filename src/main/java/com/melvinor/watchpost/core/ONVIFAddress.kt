package com.melvinor.watchpost.core

/**
 * Reads the device's IPv4 address, DHCP mode and HTTP port out of ONVIF
 * `NetworkInterfaces` and `NetworkProtocols` replies. No Android deps.
 */
object ONVIFAddress {
    /** Wrap a possibly single/Array value into a list. */
    private fun list(v: JSONValue?): List<JSONValue> = v?.array ?: if (v != null) listOf(v) else emptyList()

    /** IPv4 config objects of `NetworkInterfaces`, honouring the Enabled flags. */
    private fun ipv4(interfaces: JSONValue): List<JSONValue> =
        list(interfaces["NetworkInterfaces"])
            .filter { it["Enabled"]?.bool != false }
            .mapNotNull { it["IPv4"] }
            .filter { it["Enabled"]?.bool != false }

    /** The first non-empty manual IPv4 address of the enabled interfaces, or null. */
    fun host(interfaces: JSONValue): String? =
        ipv4(interfaces)
            .flatMap { list(it["Config"]?.get("Manual")) }
            .mapNotNull { it["Address"]?.string }
            .firstOrNull { it.isNotEmpty() }

    /** True when the first enabled IPv4 config has DHCP switched on. */
    fun isDynamic(interfaces: JSONValue): Boolean =
        ipv4(interfaces).firstOrNull()?.get("Config")?.get("DHCP")?.bool == true

    /** The HTTP port declared in `NetworkProtocols`, or null when absent or outside 0–65535. */
    fun httpPort(protocols: JSONValue): Int? =
        list(protocols["NetworkProtocols"])
            .find { it["Name"]?.string?.uppercase() == "HTTP" }
            ?.get("Port")?.int?.takeIf { it in 0..65535 }
}
