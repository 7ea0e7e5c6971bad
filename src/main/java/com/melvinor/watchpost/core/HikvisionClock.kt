package com.melvinor.watchpost.core

import kotlin.math.abs
import kotlin.math.floor

/**
 * Reading and writing the board's clock, to the second.
 */
internal object HikvisionClock {

    /** The instant a local time with its offset stands for. */
    fun date(localTime: String): Double? {
        val offset = HikvisionTime.utcOffset(localTime) ?: return null
        return HikvisionTime.date(localTime, offset)
    }

    /**
     * The moment written as local time followed by its offset from UTC.
     */
    fun localTime(epochSeconds: Double, minutesEast: Int): String {
        val stamp = DeviceTimeZone.string(floor(epochSeconds).toLong(), -minutesEast).replace(' ', 'T')
        val magnitude = abs(minutesEast)
        return stamp + "${if (minutesEast >= 0) "+" else "-"}" +
            "${(magnitude / 60).toString().padStart(2, '0')}:" +
            "${(magnitude % 60).toString().padStart(2, '0')}"
    }

    private fun isStart(c: Char) = c == '+' || c == '-' || c.isDigit()

    fun minutesEast(zone: String): Int? {
        val start = zone.indexOfFirst { isStart(it) }
        if (start < 0) return null
        var text = zone.substring(start)
        val positive = text.first() != '-'
        if (text.first() == '+' || text.first() == '-') text = text.drop(1)
        text = text.takeWhile { it.isDigit() || it == ':' }
        val parts = text.split(':').mapNotNull { it.toIntOrNull() }
        val hours = parts.firstOrNull() ?: return null
        val total = hours * 60 + (parts.getOrElse(1) { 0 })
        // The zone's sign is inverted: a positive offset lies west of UTC.
        return if (positive) -total else total
    }

    fun zone(minutesEast: Int): String {
        val magnitude = abs(minutesEast)
        return "${if (minutesEast > 0) "-" else "+"}${magnitude / 60}:" +
            "${(magnitude % 60).toString().padStart(2, '0')}:00"
    }

    fun zone(old: String, minutesEast: Int): String =
        zone(minutesEast) + daylightRule(old).orEmpty()

    /** The daylight saving rule that follows the offset in a zone, or null if there is none. */
    fun daylightRule(zone: String): String? {
        val start = zone.indexOfFirst { isStart(it) }
        if (start < 0) return null
        val text = zone.substring(start)
        val end = text.indexOfFirst { !isStart(it) && it != ':' }
        val rule = if (end >= 0) text.substring(end) else ""
        return rule.ifEmpty { null }
    }

}
