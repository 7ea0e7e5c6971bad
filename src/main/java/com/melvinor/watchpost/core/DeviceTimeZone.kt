package com.melvinor.watchpost.core

import kotlin.math.abs

/**
 * Civil-time arithmetic for an arbitrary fixed offset.
 *
 * Pure integer work with no `Calendar`/`TimeZone` lookups, so the
 * rendering and re-interpretation are a pure function of their inputs.
 * `timeMin` is the offset in minutes behind UTC (positive west of UTC).
 */
object DeviceTimeZone {
    /** "yyyy-MM-dd HH:mm:ss" wall time in the offset, formatted from the instant. */
    fun string(epochSeconds: Long, timeMin: Int): String {
        val local = epochSeconds + offsetSeconds(timeMin)
        // floorDiv keeps pre-1970 times on the previous day: -1 gives day -1, second 86399, so
        // 1969-12-31 23:59:59.
        val days = local.floorDiv(86400L)
        val secs = local.mod(86400L).toInt()
        val (y, m, d) = civil(days)
        return "${y.padded(4)}-${m.padded(2)}-${d.padded(2)} " +
            "${(secs / 3600).padded(2)}:${(secs / 60 % 60).padded(2)}:${(secs % 60).padded(2)}"
    }

    /**
     * The instant "yyyy-MM-dd HH:mm:ss" names as wall time in the
     * offset (the re-interpretation direction). Null if the string
     * isn't well-formed or a field is out of range.
     */
    fun epochSeconds(string: String, timeMin: Int): Long? {
        val r = format.matchEntire(string.trim()) ?: return null
        // Each field is at most four digits, so toInt can't overflow.
        val (y, mo, d, h, mi, s) = r.destructured.toList().map { it.toInt() }
        // Hour 24 and second 60 pass; the sum carries them into the next day or minute.
        if (mo !in 1..12 || d !in 1..31 || h > 24 || mi > 59 || s > 60) return null
        val days = days(y, mo, d)
        return days * 86400L + h * 3600 + mi * 60 + s - offsetSeconds(timeMin)
    }

    /** "UTC+03:00" for an offset east of UTC; "UTC−05:00" for one west of it. */
    fun label(timeMin: Int): String {
        // timeMin counts minutes behind UTC, so 300 gives m = -300 and "UTC−05:00".
        val m = -timeMin
        return "UTC" + (if (m >= 0) "+" else "\u2212") + (abs(m) / 60).padded(2) +
            ":" + (abs(m) % 60).padded(2)
    }

    private val format = Regex("""(\d{4})-(\d{2})-(\d{2}) (\d{2}):(\d{2}):(\d{2})""")

    /**
     * Kotlin's List only supplies component1 to component5.
     */
    private operator fun <T> List<T>.component6(): T = get(5)

    fun offsetSeconds(timeMin: Int) = -timeMin * 60

    /** Days since 1970-01-01 → civil (year, month, day). */
    internal fun civil(days: Long): Triple<Int, Int, Int> {
        // Shift to days since 0000-03-01 so each year ends with its leap day; eras are 400-year
        // cycles of 146097 days. Day 0 gives era 4, doe 135080, doy 306, mp 10: 1970-01-01.
        val shifted = days + 719468
        // Rounds toward negative infinity so dates before year 0 land in the right era.
        val era = (if (shifted >= 0) shifted else shifted - 146096) / 146097
        val doe = shifted - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val y0 = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
        val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
        // January and February close the March-based year, so they belong to the next calendar
        // year.
        val y = (y0 + if (m <= 2) 1 else 0).toInt()
        return Triple(y, m, d)
    }

    /** Civil date → days since 1970-01-01. */
    internal fun days(year: Int, month: Int, day: Int): Long {
        val yy = (if (month <= 2) year - 1 else year).toLong()
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        // Index months from March: March is 0, February is 11.
        val doy = (153 * (month + if (month > 2) -3 else 9) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097 + doe - 719468
    }
}
