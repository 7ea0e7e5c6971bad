package com.melvinor.watchpost.core

import kotlinx.coroutines.flow.Flow

/** Live audio from a channel. */
interface SoundStreaming : LiveStreaming {
    /**
     * Stall counting is on unless the caller passes false.
     */
    fun sound(channel: Int, countStalls: Boolean = true): Flow<RTSPMedia>
}
