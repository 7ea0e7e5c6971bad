package com.melvinor.watchpost.core

/** Wall-clock capture time packed into a Xiongmai I-frame header, as the device's local time. */
data class FrameTime(
    val year: UInt,
    val month: UInt,
    val day: UInt,
    val hour: UInt,
    val minute: UInt,
    val second: UInt,
)
