package com.melvinor.watchpost.core

/** Live stream transport. */
enum class LiveTransport(val rawValue: String) {
    /**
     * Only rawValue is the text form, so renaming a constant leaves it unchanged.
     */
    Auto("auto"),
    /** RTSP only. */
    Rtsp("rtsp"),
    /** DVRIP only. */
    Dvrip("dvrip"),
}
