package com.melvinor.watchpost.core

import kotlin.math.abs
import kotlin.math.floor

/**
 * ONVIF device-clock helpers, in the manner of [HikvisionClock]: building the clock push for
 * `SetSystemDateAndTime`.
 *
 * `SetSystemDateAndTime` takes the instant as Y/M/D H:M:S in UTC, not a local-clock reading.
 * The accompanying `TimeZone` element tells the camera how to render that instant locally.
 */
object ONVIFClock {
    /** The UTC wall-clock `DateTime` JSON for [epochSeconds]
     *  (`{"Time": {"Hour":…}}`, `{"Date": {"Year":…}}`). */
    fun utcJSON(epochSeconds: Double): JSONValue {
        // Flooring rather than truncating keeps fractional times before 1970 on the right second:
        // -0.5 becomes -1, which is 23:59:59 of the previous day.
        val seconds = floor(epochSeconds).toLong()
        // floorDiv rounds negative seconds down to the previous day, so -1 falls on day -1, not
        // day 0.
        val (year, month, day) = DeviceTimeZone.civil(Math.floorDiv(seconds, 86400L))
        // Seconds since UTC midnight.
        val sod = Math.floorMod(seconds, 86400L).toInt()
        return JSONValue.Object(
            mapOf(
                "Time" to JSONValue.Object(
                    mapOf(
                        "Hour" to JSONValue.Number((sod / 3600).toDouble()),
                        "Minute" to JSONValue.Number((sod / 60 % 60).toDouble()),
                        "Second" to JSONValue.Number((sod % 60).toDouble()),
                    ),
                ),
                "Date" to JSONValue.Object(
                    mapOf(
                        "Year" to JSONValue.Number(year.toDouble()),
                        "Month" to JSONValue.Number(month.toDouble()),
                        "Day" to JSONValue.Number(day.toDouble()),
                    ),
                ),
            ),
        )
    }

    /** Device-clock epoch from a `GetSystemDateAndTime` answer that parsed to [answer]
     *  (`null` when [ONVIFClient.deviceTime] can't read one). */
    internal fun date(answer: XMLTree): Double? = (answer.child("SystemDateAndTime") ?: answer)
        .let { ONVIFClient.deviceTime(it) }?.toDouble()

    /** POSIX `TZ` for [minutesEast] of UTC (`SetSystemDateAndTime`'s `TimeZone` element).
     *  Fixed-offset only. */
    fun zone(minutesEast: Int): String {
        val magnitude = abs(minutesEast)
        // Zero offset gets no sign. For example, 330 gives "CST-5:30" and -480 gives "CST8".
        val sign = if (minutesEast > 0) "-" else "" // POSIX TZ's sign is inverted.
        val hours = magnitude / 60
        val minutes = magnitude % 60
        // Minutes are appended only when nonzero and are padded to two digits, so 65 gives
        // "CST-1:05".
        return "CST$sign$hours" + if (minutes != 0) ":${minutes.toString().padStart(2, '0')}" else ""
    }

    /** East-of-UTC minutes read back from a POSIX `TZ` string — inverse of [zone].
     *  Delegates to [HikvisionClock.minutesEast] so ONVIF and
     *  Hikvision parse the very same strings. */
    fun minutesEast(zone: String): Int? = HikvisionClock.minutesEast(zone)
}
