package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.LiveStreaming
import com.melvinor.watchpost.core.SoundStreaming
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.XiongmaiDevice

/** What to play: an RTSP URL, a DVRIP device channel or a feed. */
data class LiveSource(
    val rtspURL: String? = null,
    /** A channel played over DVRIP from a Xiongmai device. */
    val dvrip: DVRIP? = null,
    /** A channel from a [LiveStreaming] device. */
    val feed: Feed? = null,
    val countStalls: Boolean = true,
    val streamKey: String? = null,
    val passwordMissing: Boolean = false
) {
    class DVRIP(val device: XiongmaiDevice, val channel: Int, val quality: StreamQuality) {
        /**
         * Devices and quality are compared by identity, so equal sources share the same device
         * object.
         */
        override fun equals(other: Any?) =
            other is DVRIP && other.device === device && other.channel == channel &&
                    other.quality === quality

        /**
         * Consistent with equals, because equal instances hold the identical device and quality.
         */
        override fun hashCode() = (device.hashCode() * 31 + channel) * 31 + quality.hashCode()
    }

    class Feed(val device: LiveStreaming, val channel: Int, val quality: StreamQuality) {
        /** Whether the device streams sound separately. */
        val soundSeparately: Boolean get() = device is SoundStreaming

        /**
         * Same identity rule as DVRIP: distinct device objects never match.
         */
        override fun equals(other: Any?) =
            other is Feed && other.device === device && other.channel == channel &&
                    other.quality === quality

        override fun hashCode() = (device.hashCode() * 31 + channel) * 31 + quality.hashCode()
    }

}
