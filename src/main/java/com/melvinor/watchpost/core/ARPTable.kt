package com.melvinor.watchpost.core

import kotlinx.coroutines.withContext

/** The kernel neighbour cache, read as IP to MAC. The cache is poked first and
 *  read second so that reachable peers have an entry. */
object ARPTable {
    /**
     * A missing or unreadable table yields an empty map.
     */
    suspend fun read(): Map<String, String> = withContext(platformIO) {
        (PlatformNetwork.arpTable()?.let { parse(it) } ?: mapOf())
    }

    /** Fires one byte at the discard port of every address, never expecting a
     *  reply, so the kernel resolves their MACs. Best-effort. */
    suspend fun poke(hosts: List<String>) {
        withContext(platformIO) {
            // Without a socket the poke does nothing.
            val udp = DeviceDiscovery.udp(null, 0) ?: return@withContext
            try {
                // A send that throws ends the loop early; the finally still closes the socket.
                hosts.forEach { udp.send(byteArrayOf(0), it, 9) }
            } finally {
                udp.close()
            }
        }
    }

    fun parse(text: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (line in text.lines()) {
            // Entries carry "(ip) at mac ".
            val l = line.indexOf('(')
            val r = line.indexOf(')')
            val at = line.indexOf(") at ")
            if (l < 0 || r < 0 || l >= r || at < 0) continue   // not an entry
            val ip = line.substring(l + 1, r)
            val mac = line.substring(at + 5).takeWhile { it != ' ' }
            val parts = mac.split(':')
            // Needs six hex groups of one or two digits; "0:1a:2b:3c:4d:5e" becomes
            // "00:1A:2B:3C:4D:5E".
            if (parts.size != 6 || parts.any {
                    it.length !in 1..2 || it.any { c ->
                        !c.isDigit() && c.lowercaseChar() !in 'a'..'f'
                    }
                }) continue
            // The broadcast address is not a device.
            val cooked = parts.joinToString(":") { it.padStart(2, '0') }.uppercase()
            if (cooked == "FF:FF:FF:FF:FF:FF") continue
            // If an IP appears twice, the later line wins.
            out[ip] = cooked
        }
        return out
    }

}
