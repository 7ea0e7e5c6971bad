package com.melvinor.watchpost.core

/** Failure of a live stream in the UI. */
sealed class LiveError(message: String) : Exception(message) {
    /**
     * Both RTSP and HTTP camera refusals count as a wrong login; any other error gives false.
     */
    companion object {
        /** Whether the camera refused the login. */
        fun isWrongLogin(error: Throwable): Boolean =
            error is RTSPError.Unauthorized || error is HTTPCameraError.Unauthorized
    }

    /** No frame came from the camera for this long. */
    data class NoMedia(val seconds: Int) : LiveError("No video from the device for $seconds s")
}
