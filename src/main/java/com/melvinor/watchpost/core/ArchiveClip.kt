package com.melvinor.watchpost.core

/**
 * A recording from the archive with its frames, kept from the first video keyframe on; the
 * clip's [fps], [codec] and audio presence are derived from those frames.
 */
class ArchiveClip(val file: ArchiveFile, frames: List<XiongmaiFrame>) {
    val frames: List<XiongmaiFrame> = buildList {
        // Once set, every later frame is kept whatever its kind; a clip with no keyframe has no
        // frames.
        var started = false
        frames.forEach { frame ->
            if (started) add(frame)
            // Playable content starts at the first keyframe; frames before it can't be
            // decoded on their own.
            else if (frame.kind == XiongmaiFrame.Kind.IFrame) {
                started = true
                add(frame)
            }
        }
    }

    /** The clip's video frames paired with their offset in seconds: the frame's own offset,
     * or else its index spaced evenly at [fps]. */
    val timedVideo: List<Pair<Double, XiongmaiFrame>>
        get() {
            // At the default 25 fps, the video frame at index 3 without its own offset lands at
            // 0.12 s. fps is at least 1, so this never divides by zero.
            val stepped = 1.0 / fps
            val videoFrames = frames.filter { it.isVideo }
            // Indices count video frames only, so audio frames between them don't shift the
            // computed offsets.
            return videoFrames.mapIndexed { index, frame ->
                (frame.offset ?: index * stepped) to frame
            }
        }

    /** Video frames per second from the first keyframe, 25 when unknown, at least 1. */
    val fps: Int
        get() = maxOf(1, frames.firstOrNull { it.kind == XiongmaiFrame.Kind.IFrame }?.fps ?: 25)

    /** The video codec of the first keyframe, H.264 when unknown. */
    val codec: VideoCodec
        get() = frames.firstOrNull { it.kind == XiongmaiFrame.Kind.IFrame }?.codec ?: VideoCodec.H264

    /** Whether any frame of the clip is audio. */
    val hasAudio: Boolean get() = frames.any { it.kind == XiongmaiFrame.Kind.Audio }

    /** Total payload bytes. */
    val bytes: Int
        get() = frames.sumOf { it.payload.size }
}
