package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.RateWindow

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Samples the incoming bitrate once a second; it is published only while playing.
 */
internal suspend fun LivePlayer.sampleBitrate(started: TimeSource.Monotonic.ValueTimeMark) {
    val window = RateWindow(2.0)
    while (true) {
        // Seconds since start, at millisecond resolution.
        val now = started.elapsedNow().inWholeMilliseconds / 1e3
        val rate = window.add(received.value, now)
        // Every sample feeds the window, but a rate is published only when there is one and the
        // player is playing.
        if (rate != null && state == LivePlayer.State.Playing) {
            bitrate = rate
        }
        delay(1.seconds)
    }
}
