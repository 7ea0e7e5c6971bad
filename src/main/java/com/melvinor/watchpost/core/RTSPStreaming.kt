package com.melvinor.watchpost.core

/** Источник RTSP-URL потока. */
interface RTSPStreaming {
    /** URL потока для [channel] и [quality]. */
    fun streamURL(channel: Int, quality: StreamQuality): String
}
