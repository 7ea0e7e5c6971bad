package com.melvinor.watchpost.core

/** The codecs a camera stream may carry. */
enum class VideoCodec(val rawValue: String) {
    H264("H264"),
    H265("H265"),

    /** MJPEG: carries no parameter sets. */
    Jpeg("JPEG");

    companion object {
        /**
         * Matching ignores case and accepts HEVC for H265. JPEG and any other name return null.
         */
        fun ofSDP(name: String): VideoCodec? = when (name.uppercase()) {
            "H264" -> H264
            "H265", "HEVC" -> H265
            else -> null
        }
    }
}
