package com.melvinor.watchpost.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** One frame parsed from a Xiongmai stream. */
class XiongmaiFrame(
    val kind: Kind,
    val payload: ByteArray,
    val codec: VideoCodec? = null,
    val fps: Int? = null,
    /** audio codec id from the frame header */
    val audioCodec: Int? = null,
    /** audio rate code from the frame header */
    val audioRateCode: Int? = null,
    /** capture time from the header; only set on I-frames */
    val time: FrameTime? = null,
    /** timeline position in seconds */
    val offset: Double? = null,
) {
    enum class Kind { IFrame, PFrame, Audio, Info }

    val isVideo: Boolean get() = kind == Kind.IFrame || kind == Kind.PFrame

    val nalus: List<ByteArray> get() = if (isVideo) AnnexB.split(payload) else emptyList()

    /** slice the payload down to [from, to) seconds, counting 8000 bytes per second;
     *  frames without an offset are returned unchanged */
    internal fun trimmed(from: Double, to: Double): XiongmaiFrame? {
        val offset = offset ?: return this
        val sampleRate = 8000.0
        // Example: offset 2.0, from 2.5, to 3.0 on an 8000-byte payload gives bytes 4000 to 8000
        // and a new offset of 2.5.
        val startByte = max(0, ((from - offset) * sampleRate).roundToInt())
        val endByte = min(payload.size, ((to - offset) * sampleRate).roundToInt())
        val length = endByte - startByte
        // A window wholly outside the payload yields null rather than an empty frame.
        if (length <= 0) return null
        // The copy keeps only the kind and the audio fields; codec, fps and time are dropped.
        return XiongmaiFrame(
            kind, payload.copyOfRange(startByte, startByte + length),
            audioCodec = audioCodec, audioRateCode = audioRateCode,
            offset = offset + startByte.toDouble() / sampleRate,
        )
    }
}
