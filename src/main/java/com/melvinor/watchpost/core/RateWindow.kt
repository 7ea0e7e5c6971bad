package com.melvinor.watchpost.core

/**
 * Rolling throughput estimate over cumulative byte counters.
 *
 * Keeps a short window of timestamped samples and computes rate
 * between the oldest and newest samples inside that window. Rate is
 * `null` until the window spans a positive interval (need two samples).
 *
 * A counter that moves backwards clears the window and returns `null`.
 */
class RateWindow(val window: Double = 2.0) {
    private val samples = ArrayList<Pair<Double, ULong>>()

    /** Feed a cumulative byte `total` observed at time `at` (seconds).
     *  Returns the rolling rate in bit/s, or `null` if not yet
     *  measurable. */
    fun add(total: ULong, at: Double): Double? {
        // Counter moved backwards — reset
        samples.lastOrNull()?.let { if (total < it.second) samples.clear() }
        samples.add(at to total)

        // Trim to window, always keeping at least two samples.
        while (samples.size > 2 && at - samples[1].first >= window) {
            samples.removeAt(0)
        }

        val oldest = samples.first()
        // A lone sample after a reset, or a repeated timestamp, gives no interval to divide by.
        if (samples.size < 2 || at <= oldest.first) return null

        val dt = at - oldest.first
        val dbytes = total - oldest.second
        // Bytes become bits: 500000 bytes over 2 s is 2,000,000 bit/s.
        return dbytes.toDouble() * 8.0 / dt
    }
}
