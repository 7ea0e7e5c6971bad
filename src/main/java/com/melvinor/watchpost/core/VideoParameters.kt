package com.melvinor.watchpost.core

/**
 * What a decoder needs to open: the codec and its parameter sets.
 * VPS is H.265 only. JPEG has none.
 */
class VideoParameters(
    val codec: VideoCodec,
    val vps: ByteArray?,
    val sps: ByteArray,
    val pps: ByteArray,
    val size: PictureSize?,
) {
    /** The SPS as handed to the decoder: the low-delay form on H.264. */
    val decoderSPS: ByteArray by lazy {
        // Computed once, on first use.
        if (codec == VideoCodec.H264) H264SPS.lowDelay(sps) else sps
    }

    /** The sets as one Annex B byte stream. */
    val annexB: ByteArray
        get() = AnnexB.join(listOfNotNull(vps, sps, pps))

    /** Whether the parameter sets are byte-identical. */
    fun sameSets(other: VideoParameters): Boolean =
        codec == other.codec &&
            sps.contentEquals(other.sps) &&
            pps.contentEquals(other.pps) &&
            (vps ?: empty).contentEquals(other.vps ?: empty)

    companion object {
        private val empty = ByteArray(0)

        /**
         * The sets carried by [unit]; null when it carries none, or is JPEG.
         * H.265 needs the VPS as well as the SPS and PPS.
         */
        fun of(unit: VideoAccessUnit): VideoParameters? {
            var vps: ByteArray? = null
            var sps: ByteArray? = null
            var pps: ByteArray? = null
            for (nalu in unit.nalus) {
                if (nalu.isEmpty()) continue
                when (unit.codec) {
                    // H.264 NAL type is the low five bits: 7 is SPS, 8 is PPS. When a unit repeats
                    // a set, the last one wins.
                    VideoCodec.H264 -> when (nalu.u8(0) and 0x1F) {
                        7 -> sps = nalu
                        8 -> pps = nalu
                    }
                    // H.265 NAL type is bits 1–6 of the first byte. For example, 0x40 shifted
                    // right by one is 32, which is a VPS. 33 is SPS and 34 is PPS.
                    VideoCodec.H265 -> when ((nalu.u8(0) shr 1) and 0x3F) {
                        32 -> vps = nalu
                        33 -> sps = nalu
                        34 -> pps = nalu
                    }
                    VideoCodec.Jpeg -> {}
                }
            }
            val sp = sps ?: return null
            val pp = pps ?: return null
            if (unit.codec == VideoCodec.H265 && vps == null) return null
            return VideoParameters(unit.codec, vps, sp, pp, PictureSize.of(unit.codec, sp))
        }
    }
}
