package com.melvinor.watchpost.core

import kotlin.math.abs

/**
 * Hikvision-like camera wall-clock times: local times paired with a UTC offset;
 * times without an offset take the configured one.
 */
object HikvisionTime {
    private val format = Regex("""(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.\d+)?(Z|[+-]\d{2}:\d{2})?""")

    /** The trailing UTC offset of a time string, in seconds east of UTC, or null. */
    fun utcOffset(localTime: String): Int? {
        if (localTime.endsWith("Z")) return 0
        val tail = localTime.takeLast(6)
        if (tail.length != 6) return null
        val sign = when (tail[0]) { '+' -> 1; '-' -> -1; else -> return null }
        val parts = tail.drop(1).split(':').mapNotNull { it.toIntOrNull() }
        if (parts.size != 2) return null
        return sign * (parts[0] * 3600 + parts[1] * 60)
    }

    /** Seconds since the epoch for an ISO-8601-style string with an explicit or configured offset. */
    fun date(string: String, utcOffset: Int): Double? {
        val normalized = if (utcOffset(string) == null) {
            val sign = if (utcOffset < 0) "-" else "+"
            val absOffset = abs(utcOffset)
            "$string$sign${(absOffset / 3600).padded(2)}:${(absOffset % 3600 / 60).padded(2)}"
        } else string
        val groups = format.matchEntire(normalized)?.groupValues ?: return null
        val parts = groups.drop(1).take(6).map { it.toInt() }
        if (parts[1] !in 1..12 || parts[2] !in 1..31 || parts[3] > 23
            || parts[4] > 59 || parts[5] > 59) return null

        // no offset group means UTC
        val offsetText = groups[7]
        val offset = if (offsetText == "") 0 else utcOffset(offsetText) ?: return null

        val days = DeviceTimeZone.days(parts[0], parts[1], parts[2])
        return (days * 86400L + parts[3] * 3600 + parts[4] * 60 + parts[5] - offset).toDouble()
    }
}
