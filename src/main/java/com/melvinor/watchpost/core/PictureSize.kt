package com.melvinor.watchpost.core

/** A stream's picture size, read from its codec parameters. */
data class PictureSize(val width: Int, val height: Int) {
    companion object {
        /** Nil when the codec has no parameter set to read or the stream carries a degenerate size. */
        fun of(codec: VideoCodec, sps: ByteArray): PictureSize? {
            val size = try {
                when (codec) {
                    VideoCodec.H264 ->
                        H264SPS.read(BitReader(H264SPS.unescaped(sps, 1)))?.size
                    VideoCodec.H265 -> h265(BitReader(H264SPS.unescaped(sps, 2)))
                    // Each JPEG frame is its own image; there is no parameter set to read a size from.
                    VideoCodec.Jpeg -> null
                }
            } catch (_: IndexOutOfBoundsException) {
                // A truncated or malformed parameter set yields no size.
                null
            }
            // Cropping can drive a size to zero or below; such sizes, like a parameter set that
            // reads no size, give nil.
            return size?.takeIf { it.width > 0 && it.height > 0 }
        }

        /**
         * Width, height and crop off an H.265 SPS (RBSP).
         */
        private fun h265(r: BitReader): PictureSize {
            // Skips the 4-bit video parameter set id.
            r.skip(4)
            val maxSubLayersMinus1 = r.bits(3)
            r.skip(1)
            // 96 bits: the 88-bit general profile block plus the 8-bit general level.
            r.skip(96)
            if (maxSubLayersMinus1 > 0) {
                // One profile-present and one level-present flag per sub-layer.
                val present = MutableList(maxSubLayersMinus1) { r.flag() to r.flag() }
                // Two reserved bits pad each unused entry up to eight, e.g. 1 sub-layer skips 14
                // bits.
                r.skip((8 - maxSubLayersMinus1) * 2)
                present.forEach { (profile, level) ->
                    if (profile) r.skip(88)
                    if (level) r.skip(8)
                }
            }
            r.ue() // seq_parameter_set_id
            val chromaFormat = r.ue()
            if (chromaFormat == 3) r.skip(1) // separate_colour_plane_flag
            var width = r.ue()
            var height = r.ue()
            if (r.flag()) { // conformance_window_flag
                val cropLeft = r.ue()
                val cropRight = r.ue()
                val cropTop = r.ue()
                val cropBottom = r.ue()
                // Crop offsets count chroma samples; in 4:2:0 a 1088-high picture with cropBottom
                // 4 gives 1088 - 8 = 1080.
                val subWidth = if (chromaFormat == 1 || chromaFormat == 2) 2 else 1
                val subHeight = if (chromaFormat == 1) 2 else 1
                width -= (cropLeft + cropRight) * subWidth
                height -= (cropTop + cropBottom) * subHeight
            }
            return PictureSize(width, height)
        }
    }
}
