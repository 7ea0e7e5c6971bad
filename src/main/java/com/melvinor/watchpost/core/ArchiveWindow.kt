package com.melvinor.watchpost.core

import kotlin.math.max
import kotlin.math.min

/** Time calculations for the visible window of the archive. All times are epoch seconds. */
object ArchiveWindow {
    /** Linear time under the X coordinate, clamped to the current day. */
    fun time(x: Float, width: Float, windowStart: Double, span: Double, dayStart: Double): Double {
        val ratio = min(max(0f, x), width) / width.coerceAtLeast(1f)
        return min(max(windowStart + span * ratio, dayStart), ArchiveDay.end(dayStart) - 1.0)
    }

    /** The selection in order, if it spans at least one second; shorter input gives null. */
    fun selection(from: Double, to: Double): ClosedFloatingPointRange<Double>? =
        (min(from, to)..max(from, to))
            .takeIf { it.endInclusive - it.start >= 1.0 }

    /** Keeps [time] visible: recenters the window only when the time falls outside it. */
    fun follow(time: Double, windowStart: Double, zoom: TimelineZoom, dayStart: Double): Double =
        if (time < windowStart || time > windowStart + zoom.seconds) clamp(time, zoom, dayStart) else windowStart

    /** Shifts the window by [by] seconds and keeps it inside the current day. */
    fun pan(windowStart: Double, by: Double, zoom: TimelineZoom, dayStart: Double): Double =
        clamp(windowStart + zoom.seconds / 2.0 + by, zoom, dayStart)

    /** Centers the window on a time and keeps it inside the day. */
    fun clamp(around: Double, zoom: TimelineZoom, dayStart: Double): Double =
        min(max(around - zoom.seconds / 2.0, dayStart), ArchiveDay.end(dayStart) - zoom.seconds)

    /** Export uses the selection when present; without one it takes the visible zoom window from [windowStart]. */
    fun exportRange(
        selection: ClosedFloatingPointRange<Double>?,
        windowStart: Double,
        zoom: TimelineZoom,
    ): ClosedFloatingPointRange<Double>? = selection ?: (windowStart..windowStart + zoom.seconds)
}
