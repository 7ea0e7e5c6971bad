package com.melvinor.watchpost.core

import kotlin.math.floor

/**
 * Archive times of a Hikvision device, read and written in the device's own time zone.
 */
internal object HikvisionArchiveTime {

    private val iso = Regex("""(\d{4}-\d{2}-\d{2})T(\d{2}:\d{2}:\d{2})(?:\.\d+)?(?:Z|[+-]\d{2}:\d{2})?""")

    // The offset in seconds east of UTC, as the minutes west that DeviceTimeZone takes.
    private fun timeMin(utcOffset: Int): Int = -utcOffset / 60

    fun date(s: String, utcOffset: Int): Double? {
        val m = iso.matchEntire(s) ?: return null
        val seconds = DeviceTimeZone.epochSeconds(
            "${m.groupValues[1]} ${m.groupValues[2]}", timeMin(utcOffset)) ?: return null
        return seconds.toDouble()
    }

    fun iso(t: Double, utcOffset: Int): String = text(t, utcOffset).replace(' ', 'T') + "Z"

    fun text(t: Double, utcOffset: Int): String =
        DeviceTimeZone.string(floor(t).toLong(), timeMin(utcOffset))

    /** The ISO time with the dashes and colons taken out. */
    fun clock(t: Double, utcOffset: Int): String =
        iso(t, utcOffset).filter { it != '-' && it != ':' }
}
