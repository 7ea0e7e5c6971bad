/*
 * Defines a closed set of RTSP failures, each passing its text to the exception message. describe
 * throws Timeout for an expired deadline, Unauthorized for 401 and Http for any other non-200
 * status.
 */
package com.melvinor.watchpost.core

/** Ошибки RTSP-сессии. */
sealed class RTSPError(message: String) : Exception(message) {
    data class BadURL(val url: String) : RTSPError(url)
    class Timeout : RTSPError("the device doesn’t answer the RTSP request")
    class Unauthorized : RTSPError("unauthorized (check credentials)")
    data class Http(val status: Int, val method: String) : RTSPError("$status $method")
    data class Unsupported(val what: String) : RTSPError("unsupported: $what")
    class Encrypted : RTSPError("the device encrypts video (stream encryption), no key")
}
