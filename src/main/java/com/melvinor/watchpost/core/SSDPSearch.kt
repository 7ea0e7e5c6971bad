/*
 * Discovers devices with SSDP: run multicasts the M-SEARCH query, keeps the first reply that has a
 * location for each responding IP, then fetches each location's XML description over raw TCP and
 * turns its device fields into SSDPInfo. A responder whose description can't be fetched or parsed
 * still gets an entry that holds only its server header.
 */
package com.melvinor.watchpost.core

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object SSDPSearch {
    val query: ByteArray = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: ssdp:all\r\n\r\n".encodeToByteArray()

    /**
     * Header names match case-insensitively, a repeated header keeps its last value, and a reply
     * without a location header gives null.
     */
    fun parse(data: ByteArray): Pair<String, String?>? {
        var location: String? = null
        var server: String? = null
        for (raw in data.decodeToString().lines()) {
            val colon = raw.indexOf(':')
            if (colon < 0) continue
            val tag = raw.substring(0, colon).lowercase()
            val value = raw.substring(colon + 1).trim(' ', '\t')
            when (tag) {
                "location" -> location = value
                "server" -> server = value
            }
        }
        val loc = location ?: return null
        return loc to server
    }

    fun description(data: ByteArray): SSDPInfo? {
        val root = XMLTree.parse(data) ?: return null
        val device = root.child("device") ?: return null

        // Trimmed element text, or null when missing or blank
        fun text(tag: String): String? = device.text(tag)?.trim()?.takeIf { it.isNotEmpty() }

        // Model prefers modelName and falls back to modelNumber.
        return SSDPInfo(
            manufacturer = text("manufacturer"),
            model = text("modelName") ?: text("modelNumber"),
            name = text("friendlyName"),
        )
    }

    suspend fun run(interfaces: List<LocalInterface>, duration: Duration): Map<String, SSDPInfo> {
        val locations = mutableMapOf<String, Pair<String, String?>>()
        listen(interfaces, duration, query, "239.255.255.250", 1900) { data, ip ->
            parse(data)?.let { parsed ->
                if (ip !in locations) locations[ip] = parsed
            }
        }
        val lock = PlatformLock()
        val result = mutableMapOf<String, SSDPInfo>()
        coroutineScope {
            // At most 48 responders are queried, in the order they first replied, each in its own
            // coroutine.
            for ((ip, entry) in locations.entries.take(48)) {
                val (location, server) = entry
                launch {
                    var info = SSDPInfo(server = server)
                    val port = URLParts.port(location)
                    if (URLParts.host(location) == ip && port != null) {
                        val request = "GET ${URLParts.pathAndQuery(location)} HTTP/1.0\r\nHost: $ip\r\n" +
                            "Connection: close\r\n\r\n"
                        val reply = RawTCP.exchange(ip, port, request.encodeToByteArray(), 2.seconds, 32768)
                        val marker = "\r\n\r\n".encodeToByteArray()
                        // The XML body starts after the first blank line that ends the HTTP
                        // headers; a missing reply or terminator leaves info with only the server.
                        val body = reply?.find(marker)?.let { idx ->
                            description(reply.copyOfRange(idx + marker.size, reply.size))
                        }
                        if (body != null) info = body.copy(server = server)
                    }
                    // The lock serializes the concurrent fetches' writes into the shared map.
                    lock.withLock { result[ip] = info }
                }
            }
        }
        return result
    }
}
