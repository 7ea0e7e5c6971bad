package com.melvinor.watchpost.core

/**
 * The streams one device shows in the live grid: [device] for every channel, [channels] only where
 * a channel differs from it (sparse, so a device-wide choice keeps no stale overrides).
 */
data class GridStreams(
    val device: StreamQuality,
    val channels: Map<Int, StreamQuality> = emptyMap(),
) {
    /** The quality [channel] is streamed at. */
    fun quality(channel: Int): StreamQuality = channels[channel] ?: device

    /** [channel] at [quality]; an override equal to the device quality is dropped. */
    fun set(quality: StreamQuality, channel: Int): GridStreams =
        copy(channels = if (quality == device) channels - channel else channels + (channel to quality))

    /** Every channel at [quality], with no overrides left. */
    fun setAll(quality: StreamQuality): GridStreams = GridStreams(quality)

    /** (main, sub) streams the given channel numbers open. */
    fun count(numbers: List<Int>): Pair<Int, Int> {
        val main = numbers.count { quality(it) == StreamQuality.Main }
        return main to numbers.size - main
    }
}
