package com.melvinor.watchpost.core

/**
 * Reads a device's host address, addressing mode and HTTP port from its network documents.
 */
object HikvisionAddress {

    /**
     * The address of the first network interface, or `null` when there is none.
     *
     * An empty address or `0.0.0.0` counts as no address.
     */
    fun host(interfaces: JSONValue?): String? {
        val ip = interfaces
            ?.get("NetworkInterface")?.array
            ?.firstOrNull()
            ?.get("IPAddress")
            ?.get("ipAddress")
            ?.string
        return if (ip.isNullOrEmpty() || ip == "0.0.0.0") null else ip
    }

    /**
     * Whether addressing of the first network interface is dynamic, read from `IPAddress.addressingType`.
     */
    fun isDynamic(interfaces: JSONValue?): Boolean {
        val addressingType = interfaces
            ?.get("NetworkInterface")?.array
            ?.firstOrNull()
            ?.get("IPAddress")
            ?.get("addressingType")
            ?.string
        // The comparison is exact and case-sensitive, so a missing field or any other value, such
        // as "static", gives false.
        return addressingType == "dynamic"
    }

    /**
     * Port of the `HTTP` protocol entry in `AdminAccessProtocol`, or `null` when missing or out of range.
     *
     * The entry is matched on its `protocol` field (case-insensitively) rather than by position.
     */
    fun httpPort(accesses: JSONValue?): Int? {
        val protocols = accesses?.get("AdminAccessProtocol")?.array ?: return null
        // The first entry whose protocol uppercases to "HTTP" wins, so "http" and "Http" also
        // match.
        val http = protocols.firstOrNull {
            it.get("protocol")?.string?.uppercase() == "HTTP"
        } ?: return null
        val port = http.get("portNo")?.int ?: return null
        // The range includes 0. A value such as 70000 gives null, not a clamped port.
        return port.takeIf { it in 0..65535 }
    }
}
