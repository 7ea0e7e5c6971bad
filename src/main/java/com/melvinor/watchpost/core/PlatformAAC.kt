package com.melvinor.watchpost.core

/**
 * The platform AAC encoder, backed by MediaCodec.
 */
object PlatformAAC {
    /** null when the encoder can't be created. */
    fun encoder(sampleRate: Int): AACEncoder? = try {
        // Any Exception while constructing becomes null; Errors still propagate.
        MediaCodecAAC(sampleRate)
    } catch (_: Exception) {
        null
    }
}
