package com.melvinor.watchpost.core

import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Asks `host` for its Xiongmai identity with one UDP query to port 34569, then waits up to 1.2 s
 * for a parsable reply from that host.
 */
suspend fun askXiongmai(host: String): DiscoveredDevice? {
    val socket = DeviceDiscovery.udp(null, DeviceDiscovery.xiongmaiPort) ?: return null
    return try {
        if (!socket.send(DeviceDiscovery.xiongmaiQuery, host, DeviceDiscovery.xiongmaiPort)) return null
        val deadline = TimeSource.Monotonic.markNow() + 1_200.toDuration(DurationUnit.MILLISECONDS)
        while (deadline.hasNotPassedNow()) {
            // Each receive waits at most 200 ms, and an empty wait just loops until the 1.2 s
            // deadline.
            val (data, from) = socket.receive(200) ?: continue
            // Replies from any other host are ignored.
            if (from != host) continue
            DeviceDiscovery.parseXiongmai(data, from)?.let { return it }
        }
        null
    } finally {
        socket.close()
    }
}
