/*
 * Tallies bytes per host and traffic kind in one lock-guarded map, so any thread may add;
 * non-positive counts are skipped.
 */
package com.melvinor.watchpost.core

/** A thread-safe byte tally. */
class TrafficMeter {
    companion object {
        val shared = TrafficMeter()
    }

    private val lock = PlatformLock()
    private val totals = mutableMapOf<TrafficKey, ULong>()

    fun add(bytes: Int, host: String, kind: TrafficKind) {
        if (bytes <= 0) return
        val key = TrafficKey(host, kind)
        lock.withLock { totals[key] = (totals[key] ?: 0u) + bytes.toULong() }
    }

    /**
     * The copy is taken under the lock.
     */
    fun snapshot(): Map<TrafficKey, ULong> = lock.withLock { totals.toMap() }
}
