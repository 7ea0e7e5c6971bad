/*
 * Maps each timeline window length to tick spacings in seconds; every major tick is a whole
 * multiple of the minor one, e.g. Day is hourly with three-hour majors.
 */
package com.melvinor.watchpost.core

/** Tick steps for a timeline window. */
enum class TimelineZoom(val seconds: Double) {
    Day(24 * 3600.0),
    Hours4(4 * 3600.0),
    Hour(3600.0),
    Minutes10(10 * 60.0);

    val minorTick: Double
        get() = when (this) {
            Day -> 3600.0
            Hours4 -> 600.0
            Hour -> 300.0
            Minutes10 -> 30.0
        }

    val majorTick: Double
        get() = when (this) {
            Day -> 3 * 3600.0
            Hours4 -> 30 * 60.0
            Hour -> 10 * 60.0
            Minutes10 -> 60.0
        }
}
