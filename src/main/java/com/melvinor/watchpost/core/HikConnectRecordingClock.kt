/*
 * mutable holder for optional video and soundEnd values and a pictures count, copied wholesale by
 * assign.
 */
package com.melvinor.watchpost.core

data class HikConnectRecordingClock(
    var video: Double? = null,
    var soundEnd: Double? = null,
    var pictures: Int = 0
) {
    fun assign(other: HikConnectRecordingClock) {
        video = other.video
        soundEnd = other.soundEnd
        pictures = other.pictures
    }
}
