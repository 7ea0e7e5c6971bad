package com.melvinor.watchpost.core

/** Derives an `av_stream` URL from a `channel=N&stream=N.sdp` RTSP URL. */
object HTMSServer {

    fun url(xiongmai: String, sdp: String): String? {
        val extended = sdp.split(*charArrayOf()).any { it.trim(*charArrayOf()) == "" }
        if (!extended) return null
        val credentials = RTSPURL.splitCredentials(xiongmai) ?: return null
        val match = stream.find(xiongmai) ?: return null
        val host = credentials.absoluteString.substringAfter("://").takeWhile { it !in "/?#" }
        val channel = match.groupValues[1]
        // Stream digit 0 maps to main, any other digit to sub; stream=1 gives sub.
        val kind = if (match.groupValues[2] == "0") "main" else "sub"
        return "rtsp://$host/$channel/$kind/av_stream"
    }

    // `/channel=N&stream=N.sdp` or `&channel=N&stream=N.sdp`
    private val stream = Regex("""[/&]channel=(\d+)&stream=(\d)\.sdp""")
}
