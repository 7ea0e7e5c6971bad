package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.VideoAccessUnit

/** Platform sink for video access units. */
interface VideoOutput {
    fun push(unit: VideoAccessUnit)
    /**
     * capture defaults to null, so a sink needs only push and reset.
     */
    fun reset()

    /** Snapshot of the current frame at the given size; null when the output cannot provide one. */
    suspend fun capture(width: Int, height: Int): ByteArray? = null
}
