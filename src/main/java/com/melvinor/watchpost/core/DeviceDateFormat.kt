package com.melvinor.watchpost.core

/**
 * A DVR's own clock presentation (date order/separator + 12/24-hour). The civil-calendar math is
 * done here; the device's UTC offset comes from [DeviceTimeZone.offsetSeconds].
 */
data class DeviceDateFormat(
    val order: Order = Order.YMD,
    val separator: String = "-",
    val hour12: Boolean = false,
) {
    /** Seed from the device's location record, defaulting to year-first / 24-hour. */
    constructor(location: JSONValue?) : this(
        Order.of(location?.get("DateFormat")?.string) ?: Order.YMD,
        location?.get("DateSeparator")?.string ?: "-",
        location?.get("TimeFormat")?.string == "12",
    )

    /** "YMD" → "yyyy-MM-dd", etc. */
    val datePattern: String
        get() = when (order) {
            Order.YMD -> "yyyy" + separator + "MM" + separator + "dd"
            Order.MDY -> "MM" + separator + "dd" + separator + "yyyy"
            Order.DMY -> "dd" + separator + "MM" + separator + "yyyy"
        }

    /** "HH:mm:ss" (24-hour) or "hh:mm:ss a" (12-hour). */
    val timePattern: String
        get() = if (hour12) "hh:mm:ss a" else "HH:mm:ss"

    /**
     * Renders epoch seconds shifted by the device's zone offset for [timeMin], with its own field
     * order, separator, and 12/24-hour clock.
     */
    fun string(epochSeconds: Long, timeMin: Int, time: Boolean = true): String {
        val local = epochSeconds + DeviceTimeZone.offsetSeconds(timeMin)
        // floorDiv and mod keep times before 1970 right: local = -1 gives day -1 and second 86399,
        // which is 23:59:59 the day before.
        val days = local.floorDiv(86400)
        val c = DeviceTimeZone.civil(days)
        val sod = local.mod(86400).toInt()
        fun two(n: Int) = n.toString().padStart(2, '0')
        // The year is zero-padded to four digits, so year 999 prints as "0999".
        val yyyy = c.first.toString().padStart(4, '0'); val mm = two(c.second); val dd = two(c.third)
        val date = when (order) {
            Order.YMD -> "$yyyy$separator$mm$separator$dd"
            Order.MDY -> "$mm$separator$dd$separator$yyyy"
            Order.DMY -> "$dd$separator$mm$separator$yyyy"
        }
        if (!time) return date
        val h24 = sod / 3600
        // On the 12-hour clock hour 0 shows as 12 and 13 shows as 1.
        val hour = if (hour12) h24.let { val r = it % 12; if (r == 0) 12 else r } else h24
        val stamp = two(hour) + ":" + two(sod / 60 % 60) + ":" + two(sod % 60)
        // AM covers hours 0–11, so 00:30 prints "12:30:00 AM" and 12:30 prints "12:30:00 PM".
        return date + " " + stamp + if (hour12) { if (h24 < 12) " AM" else " PM" } else ""
    }

    /** The device's date-component order, matched against its `DateFormat` value via [rawValue]. */
    enum class Order(val rawValue: String) {
        /**
         * A DateFormat value that matches none of these exactly falls back to YMD in the location
         * constructor.
         */
        YMD("YYMMDD"), MDY("MMDDYY"), DMY("DDMMYY");

        companion object {
            fun of(rawValue: String?) = entries.firstOrNull { it.rawValue == rawValue }
        }
    }
}
