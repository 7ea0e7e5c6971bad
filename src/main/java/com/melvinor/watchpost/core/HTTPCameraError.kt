package com.melvinor.watchpost.core

/** Failures of an HTTP camera ([HTTPCameraClient]); the message carries only what the case holds. */
sealed class HTTPCameraError(message: String) : Exception(message) {
    /** The setup gives no video path (no explicit one and no known profile). */
    class NoVideoPath : HTTPCameraError("")
    /** The setup has no path for what was asked (snapshot or sound). */
    class NoPath : HTTPCameraError("")
    /** The video answer is not `multipart/x-mixed-replace`; [contentType] is what came. */
    data class NotMultipart(val contentType: String) : HTTPCameraError(contentType)
    class Unauthorized : HTTPCameraError("unauthorized (check credentials)")
    /** Any other non-200 answer; [path] is the configured path without its query. */
    data class Http(val status: Int, val path: String) : HTTPCameraError("$status $path")
    /** The sound stream is not mono 16-bit PCM WAV; [reason] tells what was found. */
    data class NotPCM(val reason: String) : HTTPCameraError(reason)
}
