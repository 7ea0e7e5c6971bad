package com.melvinor.watchpost.core

object JPEGInfo {
    /**
     * Width and height from a JPEG's frame marker, or null if it cannot be read
     * from the first 64 KiB.
     */
    fun size(data: ByteArray): PictureSize? {
        // Frame markers beyond the first 64 KiB are not found, giving null.
        val head = if (data.size > 65536) data.copyOfRange(0, 65536) else data
        // The file must start with the SOI marker bytes 255, 216.
        if (head.size <= 4 || u8(head, 0) != 255 || u8(head, 1) != 216) return null
        var i = 2
        // Keeps bytes up to i + 8 in range, the last ones a frame header needs.
        while (i + 9 < head.size) {
            if (u8(head, i) != 255) return null
            val tag = u8(head, i + 1)
            // A 255 after a marker's 255 is fill; step one byte and look again.
            if (tag == 255) {
                i += 1
                continue
            }
            // SOI / TEM / RSTn carry no length segment.
            if (tag == 216 || tag == 1 || (0xD0 <= tag && tag < 0xD8)) {
                i += 2
                continue
            }
            // Big-endian length that counts its own two bytes but not the two marker bytes.
            val length = (u8(head, i + 2) shl 8) or u8(head, i + 3)
            // SOF0…SOF15 except DHT(C4)/JPG(C8)/DAC(CC).
            val isFrame =
                0xC0 <= tag && tag < 0xD0 && tag != 0xC4 && tag != 0xC8 && tag != 0xCC
            if (isFrame) {
                // After marker (2), length (2) and precision (1) come height, then width.
                val height = (u8(head, i + 5) shl 8) or u8(head, i + 6)
                val width = (u8(head, i + 7) shl 8) or u8(head, i + 8)
                return if (width > 0 && height > 0) PictureSize(width, height) else null
            }
            if (tag == 218) return null // SOS reached before any frame marker
            // Skips marker plus segment, e.g. length 16 at i = 2 moves to 20.
            i += length + 2
        }
        return null
    }
}
