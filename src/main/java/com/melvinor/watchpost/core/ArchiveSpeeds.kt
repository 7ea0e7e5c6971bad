package com.melvinor.watchpost.core

/** Playback speeds and when sound plays: above [soundLimit] there's no sound. */
object ArchiveSpeeds {
    /** All available playback speeds in the UI (×). */
    val all = listOf(0.25, 0.5, 1.0, 2.0, 4.0, 8.0)

    /** The fastest speed at which sound is played. */
    const val soundLimit = 2.0

    const val soundAhead = 1.5

    /** Whether sound should be audible at the [speed] and mute state. */
    fun hasSound(speed: Double, muted: Boolean): Boolean = !muted && speed <= soundLimit
}
