package com.melvinor.watchpost.core

/** Resolved snapshot / audio paths of a concrete HTTP camera (video path always present). */
data class HTTPCameraPaths(
    val video: String,
    val snapshot: String? = null,
    val audio: String? = null,
)
