/*
 * Records, per host string, the monotonic time of its latest media activity under a lock, so
 * callers can ask how long a host has been idle.
 */
package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlin.time.TimeSource

/** Per-host record of the most recent media activity. */
class MediaActivity {
    private val lock = PlatformLock()
    private val last = LinkedHashMap<String, TimeSource.Monotonic.ValueTimeMark>()
    fun touch(host: String) {
        val now = TimeSource.Monotonic.markNow()
        lock.withLock { last[host] = now }
    }
    /**
     * A host never touched reads as infinitely idle.
     */
    fun idle(host: String): Duration = lock.withLock { last[host] }?.elapsedNow() ?: Duration.INFINITE
    companion object {
        val shared = MediaActivity()
    }
}
