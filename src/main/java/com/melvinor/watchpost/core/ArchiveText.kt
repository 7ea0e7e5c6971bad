package com.melvinor.watchpost.core

/** Device-local timestamp formatting for archive text.
 *
 *  [time] is `DeviceClock` UTC. Passing the device's offset makes 22:07 render as 22:07 regardless
 *  of the viewer's clock, number format, or time zone. */
object ArchiveText {

    /** The time part: the device's date text after its first space. */
    fun time(time: Double, offset: Int, format: DeviceDateFormat): String {
        return format.string(time.toLong(), -offset / 60).substringAfter(' ')
    }

    /** 24- or 12-hour “H:MM” / “HH:MM” in the device zone. */
    fun short(time: Double, offset: Int, format: DeviceDateFormat): String {
        val (hours, minutes) = ArchiveDay.clock(time, offset)
        var hour = hours
        val hour12 = format.hour12
        if (hour12) {
            hour %= 12
            if (hour == 0) hour = 12
        }
        val h = hour.toString().let { if (hour12) it else it.padStart(2, '0') }
        return "$h:${minutes.toString().padStart(2, '0')}"
    }

    /** Full date and time in the device's format. */
    fun date(time: Double, offset: Int, format: DeviceDateFormat): String =
        format.string(time.toLong(), -offset / 60, false)
}
