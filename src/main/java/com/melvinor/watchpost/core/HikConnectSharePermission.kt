/*
 * Wraps a grant's capability bit mask, combining masks with or, testing them with in, and
 * isolating bits beyond live and playback.
 */
package com.melvinor.watchpost.core

/** A grant's capability bits. */
@JvmInline
value class HikConnectSharePermission(val rawValue: Int) {
    infix fun or(other: HikConnectSharePermission): HikConnectSharePermission =
        HikConnectSharePermission(rawValue or other.rawValue)

    /** Bits other than live and playback. */
    val unknown: Int
        get() = rawValue and (live.rawValue or playback.rawValue).inv()

    /**
     * True when every bit of other is set, so 3 contains live (3 and 1 is 1), and an empty mask is
     * always contained.
     */
    operator fun contains(other: HikConnectSharePermission): Boolean =
        rawValue and other.rawValue == other.rawValue

    companion object {
        val live = HikConnectSharePermission(1)
        val playback = HikConnectSharePermission(2)
    }
}
