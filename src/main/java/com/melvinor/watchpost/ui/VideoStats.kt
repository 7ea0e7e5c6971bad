package com.melvinor.watchpost.ui

/**
 * Decode/render telemetry kept in `@Volatile` fields so it can be written and read from different threads.
 */
class VideoStats {
    @Volatile var decoder: String? = null
    @Volatile var hardware: Boolean = false
    /**
     * Each field is volatile on its own, so a reader may see submitted, rendered and dropped from
     * different moments.
     */
    @Volatile var submitted: Long = 0L
    @Volatile var rendered: Long = 0L
    @Volatile var dropped: Long = 0L
    @Volatile var latencyMillis: Long = 0L
    @Volatile var maxLatencyMillis: Long = 0L   // drained by takeMaxLatency()
    @Volatile var failure: String? = null
    @Volatile var opened: Int = 0

    /** Read the maximum latency and reset it to zero. */
    fun takeMaxLatency(): Long = maxLatencyMillis.also { maxLatencyMillis = 0L }
}
