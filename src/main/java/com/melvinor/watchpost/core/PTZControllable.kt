package com.melvinor.watchpost.core

/** Pan/tilt/zoom operations for a channel. */
interface PTZControllable : CameraDevice {
    /**
     * Both operations suspend, so callers must invoke them from a coroutine.
     */
    suspend fun ptzMove(channel: Int, motion: PTZMotion)
    suspend fun ptzStop(channel: Int)
}
