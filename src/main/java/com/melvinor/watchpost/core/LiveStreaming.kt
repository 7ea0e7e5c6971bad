package com.melvinor.watchpost.core

import kotlinx.coroutines.flow.Flow

/** Opens live camera streams. */
interface LiveStreaming {
    /**
     * Streams [channel] at [quality]; [countStalls] defaults to true.
     */
    fun live(
        channel: Int,
        quality: StreamQuality,
        countStalls: Boolean = true,
    ): Flow<RTSPMedia>
}
