package com.melvinor.watchpost.ui

import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

/**
 * Measures how far the live feed lags behind real time, comparing the frames' 90kHz timestamps
 * with the monotonic time elapsed since the first frame.
 */
@OptIn(ExperimentalTime::class)
class StreamClock {
    private var last: UInt = 0u
    private var first: TimeSource.Monotonic.ValueTimeMark? = null
    private var ticks = 0L

    @Volatile var lagMillis = 0L
        private set
    @Volatile var frames = 0L
        private set

    /**
     * ticks and last need no reset, because the next frame re-anchors and zeroes ticks.
     */
    internal fun restart() {
        first = null
        frames = 0
        lagMillis = 0
    }

    /** Counts a frame stamped `timestamp` ticks of the 90kHz clock and updates the lag. */
    internal fun frame(timestamp: UInt) {
        frames += 1
        val anchor = first
        // The first frame only sets the anchor, so lag stays 0 until a second frame arrives.
        if (anchor == null) {
            first = TimeSource.Monotonic.markNow()
            ticks = 0
        } else {
            // The UInt subtraction wraps and toInt makes it a signed step, so a 32-bit rollover
            // still adds a small positive delta.
            ticks += (timestamp - last).toInt().toLong()
            // 90 ticks are 1 ms, so 90000 ticks after 1200 ms elapsed gives 200 ms lag.
            lagMillis = anchor.elapsedNow().inWholeMilliseconds - ticks / 90
        }
        last = timestamp
    }
}
