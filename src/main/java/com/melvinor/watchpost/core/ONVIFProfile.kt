package com.melvinor.watchpost.core

/**
 * One of a camera's stream profiles, with the codec and dimensions it carries.
 *
 * @property token        the profile token.
 * @property name         the profile's display name.
 * @property sourceToken  the video source it encodes.
 * @property sourceName   the source's name.
 * @property encoding     the encoding name, e.g. `"H264"`.
 * @property width        encoded width in pixels.
 * @property height       encoded height in pixels.
 * @property ptz          `true` when the profile carries a PTZ configuration.
 */
data class ONVIFProfile(
    val token: String,
    val name: String,
    val sourceToken: String,
    val sourceName: String,
    val encoding: String,
    val width: Int,
    val height: Int,
    val ptz: Boolean = false,
) {
    /** Pixel count of the encoded picture. */
    internal val pixels: Int get() = width * height

    /**
     * Whether the stream can be played: only H.264 / H.265 encodings (or an
     * unknown, empty encoding) count as playable.
     */
    internal val isPlayable: Boolean
        get() = encoding.isEmpty() || encoding.uppercase().startsWith("H26")
}
