package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.VideoAccessUnit

/// What the player needs from the screen: somewhere to hand the decoded stream to, and back.
interface ArchiveSink {
    fun bind(time: () -> Double)
    fun push(unit: VideoAccessUnit, time: Double, show: Boolean)
    /**
     * Suspends until a frame of width by height is captured.
     */
    suspend fun capture(width: Int, height: Int): ByteArray?
    fun flush()
}
