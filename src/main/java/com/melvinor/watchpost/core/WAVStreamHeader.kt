/*
 * Scans the leading bytes of a WAVE stream chunk by chunk until the data chunk, to learn the
 * sample rate and where the samples start. A null result means more bytes are needed, while a
 * stream that is not mono 16-bit PCM, or whose first 4,096 bytes hold no data chunk, raises NotPCM
 * instead.
 */
package com.melvinor.watchpost.core

/** Parses the RIFF/WAVE head of a 16-bit mono PCM stream; length is the offset of the sample data. */
data class WAVStreamHeader(val sampleRate: Int, val length: Int) {
    companion object {
        fun parse(data: ByteArray): WAVStreamHeader? {
            val bytes = if (data.size > 4_096) data.copyOf(4_096) else data
            if (bytes.size < 12) return null
            if (bytes.decodeToString(0, 4) != "RIFF" || bytes.decodeToString(8, 12) != "WAVE") {
                throw HTTPCameraError.NotPCM("no RIFF/WAVE head")
            }
            var offset = 12
            var rate = 0
            while (offset + 8 <= bytes.size) {
                val id = bytes.decodeToString(offset, offset + 4)
                val size = parseLong(bytes, offset + 4).toLong() and 0xFFFFFFFFL
                if (id == "fmt ") {
                    // The fmt fields read below end 24 bytes into the chunk, so a shorter buffer
                    // waits for more input.
                    if (bytes.size < offset + 24) return null
                    val format = parseWord(bytes, offset + 8)
                    val channels = parseWord(bytes, offset + 10)
                    val bits = parseWord(bytes, offset + 22)
                    rate = parseLong(bytes, offset + 12)
                    if (format != 1 || channels != 1 || bits != 16 || rate <= 0) {
                        throw HTTPCameraError.NotPCM("format $format, $channels channel(s), $bits bit")
                    }
                } else if (id == "data") {
                    if (rate <= 0) throw HTTPCameraError.NotPCM("no fmt chunk before data")
                    return WAVStreamHeader(rate, offset + 8)
                }
                // Chunks are padded to an even length: a fmt chunk of size 16 at offset 12 puts
                // the next chunk at 36, so a data chunk there gives a length of 44.
                val next = offset + 8L + size + (size and 1L)
                if (next > bytes.size) break
                offset = next.toInt()
            }
            if (bytes.size >= 4_096) throw HTTPCameraError.NotPCM("no data chunk")
            return null
        }

        private fun parseWord(data: ByteArray, offset: Int): Int =
            data.u8(offset) or (data.u8(offset + 1) shl 8)

        private fun parseLong(data: ByteArray, offset: Int): Int =
            parseWord(data, offset) or (parseWord(data, offset + 2) shl 16)
    }
}
