/*
 * Tracks when data last arrived on a monotonic clock, so wall-clock changes do not affect it.
 * touch records the time under the lock, started tells whether touch has ever run, and idle
 * measures the time since the last touch, or since construction if there was none.
 */
package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlin.time.TimeSource

internal class LastData {
    private val lock = PlatformLock()
    private var time = TimeSource.Monotonic.markNow()
    private var touched = false

    fun touch() {
        val now = TimeSource.Monotonic.markNow()
        lock.withLock {
            time = now
            touched = true
        }
    }

    val started: Boolean
        get() = lock.withLock { touched }

    val idle: Duration
        get() = lock.withLock { time }.elapsedNow()
}
