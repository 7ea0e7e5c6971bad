/*
 * Cuts a multipart byte stream into JPEG frames as the bytes arrive. push appends each chunk to a
 * buffer and alternates between two steps. First it reads a part header, which ends at a blank
 * line. Then it reads the body, either by Content-Length or up to CRLF plus the boundary. buffer,
 * inPart and length carry over between calls, so each stream needs its own instance, and chunks
 * must be pushed in order.
 */
package com.melvinor.watchpost.core

class MJPEGSplitter private constructor(private val delimiter: ByteArray) {
    companion object {
        /**
         * This caps both the accepted Content-Length and how much the buffer may grow while
         * searching for a delimiter.
         */
        const val LIMIT = 4 * 1024 * 1024
        private val crlf = "\r\n".encodeToByteArray()
        private val crlf2 = "\r\n\r\n".encodeToByteArray()

        fun of(contentType: String): MJPEGSplitter? {
            if (!contentType.lowercase().contains("multipart")) return null
            val index = contentType.indexOf("boundary=", ignoreCase = true)
            if (index < 0) return null
            // For example, boundary="--frame" gives "frame", so the delimiter is "--frame".
            val boundary = contentType.substring(index + 9).substringBefore(';').trim().trim('"').let {
                if (it.startsWith("--")) it.drop(2) else it
            }
            return boundary.takeIf { it.isNotEmpty() }?.let { MJPEGSplitter("--$it".encodeToByteArray()) }
        }

        /** The JPEG image in a part body, or null for a broken one (sync on SOI, leniently cut at EOI). */
        internal fun picture(body: ByteArray): ByteArray? {
            if (body.size <= 4 || u8(body, 0) != 0xFF || u8(body, 1) != 0xD8) return null
            // Only the last 64 bytes are searched for EOI; an EOI earlier than that is missed, and
            // the whole body is returned.
            for (end in (body.size - 2) downTo maxOf(0, body.size - 64)) {
                if (u8(body, end) == 0xFF && u8(body, end + 1) == 0xD9) return body.copyOfRange(0, end + 2)
            }
            // No EOI found, malformed but the part starts with SOI mark, so return it anyway
            return body
        }
    }

    private var buffer = ByteArray(0)
    private var inPart = false
    private var length: Int? = null

    fun push(data: ByteArray): List<ByteArray> {
        buffer += data
        val output = mutableListOf<ByteArray>()
        while (true) {
            if (!inPart) {
                // The boundary line and the CRLF left from the previous body become part of this
                // header text, and they are ignored because they have no content-length field.
                val gap = buffer.find(crlf2) ?: run {
                    // If no blank line appears within 64 KiB, the buffer is dropped so it can
                    // resynchronize.
                    if (buffer.size > 65536) buffer = ByteArray(0)
                    return output
                }
                val header = buffer.copyOfRange(0, gap).decodeToString()
                buffer = buffer.copyOfRange(gap + 4, buffer.size)
                length = null
                for (line in header.lines()) {
                    val colon = line.indexOf(':')
                    if (colon < 0 || line.substring(0, colon).trim().lowercase() != "content-length") continue
                    // The last valid length wins. A length that is missing, unparsable or over
                    // LIMIT leaves null, which falls back to a delimiter search.
                    length = line.substring(colon + 1).trim().toIntOrNull()?.takeIf { it in 0..LIMIT }
                }
                inPart = true
            }
            val body: ByteArray
            val wanted = length
            if (wanted != null) {
                // inPart stays true, so the next push continues this body instead of reading the
                // header again.
                if (buffer.size < wanted) return output
                body = buffer.copyOfRange(0, wanted)
                buffer = buffer.copyOfRange(wanted, buffer.size)
            } else {
                val gap = buffer.find(crlf + delimiter) ?: run {
                    // The part is abandoned and header search starts again on new data.
                    if (buffer.size > LIMIT) { buffer = ByteArray(0); inPart = false }
                    return output
                }
                body = buffer.copyOfRange(0, gap)
                // CRLF and the delimiter stay in the buffer and start the next header.
                buffer = buffer.copyOfRange(gap, buffer.size)
            }
            inPart = false
            // A body without the SOI mark is dropped silently.
            picture(body)?.let(output::add)
        }
    }
}
