package com.melvinor.watchpost.core

/**
 * AAC encoder boundary.
 */
interface AACEncoder {
    /** Encoder priming to trim from the first output sample. */
    val priming: Int

    /** Encodes a block of PCM samples and returns the finished frames. */
    fun encode(pcm: ShortArray): List<ByteArray>

    /** Drains the remaining frames after end of stream. */
    fun finish(): List<ByteArray>

    /** Releases the encoder. */
    fun close()
}
