package com.melvinor.watchpost.core

/** One audio chunk. [timestamp] is at [sampleRate]. */
class AudioPacket(val codec: Codec, val payload: ByteArray, val timestamp: UInt, val sampleRate: Int = 8000) {
    /** Supported encodings: G.711 A-law and μ-law and raw 16-bit PCM. */
    enum class Codec(val rawValue: String) {
        ALaw("PCMA"), ULaw("PCMU"), Pcm16("PCM16");

        companion object {
            fun of(rawValue: String): Codec? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }
}
