package com.melvinor.watchpost.core

/**
 * One video access unit: every NALU of the frame, its timestamp,
 * and whether it is a keyframe.
 */
class VideoAccessUnit(
    val codec: VideoCodec,
    val nalus: List<ByteArray>,
    val timestamp: UInt,
    val isKeyframe: Boolean,
)
