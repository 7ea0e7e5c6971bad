package com.melvinor.watchpost.core

/**
 * Incremental splitter that pulls complete `<EventNotificationAlert>...</EventNotificationAlert>`
 * documents out of a continuous byte stream.
 *
 * The buffer is byte-oriented, so a split never cuts a multi-byte UTF-8 sequence; decoding happens only
 * when a complete document is parsed.
 */
class HikvisionAlertSplitter {
    companion object {
        /**
         * Byte cap for the buffer. A buffer grown past this without finding a document end is discarded.
         */
        const val LIMIT: Int = 262_144

        private val open = "<EventNotificationAlert".encodeToByteArray()
        private val close = "</EventNotificationAlert>".encodeToByteArray()
    }

    /**
     * The buffer starts at 4096 bytes and doubles whenever it is full.
     */
    private var buffer: ByteArray = ByteArray(4096)
    private var size: Int = 0

    /**
     * Feed one received byte. Returns a parsed document only when this byte completes a
     * `</EventNotificationAlert>`; completion is checked on each `>` against the buffer's tail. Bytes before
     * `<EventNotificationAlert` are dropped, and a buffer with no opening tag yields nothing.
     */
    fun feed(b: Byte): XMLTree? {
        append(b)
        // The tail is compared only when a '>' arrives, which keeps the per-byte cost low.
        if (b != '>'.code.toByte() || size < close.size || !endsWithClose()) {
            // Past LIMIT (256 KiB) everything is dropped, including any partial document, and
            // parsing restarts from the next byte.
            if (size > LIMIT) {
                size = 0
            }
            return null
        }
        // The buffer is copied before size is reset because the same array is reused for the next
        // document.
        val doc = buffer.copyOf(size)
        size = 0
        // With no opening tag the whole completed chunk is discarded and null is returned.
        val start = doc.find(open) ?: return null
        return XMLTree.parse(doc.copyOfRange(start, doc.size))
    }

    private fun append(byte: Byte) {
        if (size == buffer.size) {
            buffer = buffer.copyOf(buffer.size * 2)
        }
        buffer[size] = byte
        size++
    }

    private fun endsWithClose(): Boolean {
        // This reads the last close.size bytes, so it relies on the caller having checked size >=
        // close.size.
        for (i in close.indices) {
            if (buffer[size - close.size + i] != close[i]) {
                return false
            }
        }
        return true
    }
}
