/*
 * Converts between epoch seconds and local calendar values using a fixed offset in seconds,
 * relying on DeviceTimeZone for day numbers and dates.
 */
package com.melvinor.watchpost.core

object ArchiveDay {
    const val seconds = 86400.0

    /**
     * floor keeps negative times in the previous day. For example, offset 3600 and time -7200 give
     * floor(-3600/86400)=-1, so the result is -90000.
     */
    fun start(time: Double, offset: Int): Double =
        kotlin.math.floor((time + offset) / 86400) * 86400 - offset

    fun start(year: Int, month: Int, day: Int, offset: Int): Double =
        DeviceTimeZone.days(year, month, day) * seconds - offset

    fun date(time: Double, offset: Int): Triple<Int, Int, Int> =
        DeviceTimeZone.civil(kotlin.math.floor((time + offset) / 86400).toLong())

    fun length(year: Int, month: Int): Int =
        ((if (month == 12) DeviceTimeZone.days(year + 1, 1, 1) else DeviceTimeZone.days(year, month + 1, 1)) -
            DeviceTimeZone.days(year, month, 1)).toInt()

    fun firstWeekday(year: Int, month: Int): Int {
        // 0 = Monday … 6 = Sunday (day 0 of the epoch is a Thursday).
        return (DeviceTimeZone.days(year, month, 1) + 3).mod(7)
    }

    fun month(year: Int, month: Int, by: Int): Pair<Int, Int> {
        // Counting months from year 0 lets floorDiv and floorMod step backwards across years:
        // (2024,1) by -1 gives raw 24287, which is (2023,12).
        val raw = year * 12 + (month - 1) + by
        return Math.floorDiv(raw, 12) to Math.floorMod(raw, 12) + 1
    }

    fun clock(time: Double, offset: Int): Triple<Int, Int, Int> {
        val local = (time + offset) % 86400
        // Kotlin's % keeps the sign of the dividend, so a negative remainder is shifted up by one
        // day; -3600 becomes 82800, which is 23:00:00.
        val whole = if (local != 0.0 && kotlin.math.sign(local) != kotlin.math.sign(86400.0)) local + 86400 else local
        return Triple(whole.toInt() / 3600, (whole.toInt() / 60) % 60, whole.toInt() % 60)
    }

    fun end(start: Double): Double = start + seconds
}
