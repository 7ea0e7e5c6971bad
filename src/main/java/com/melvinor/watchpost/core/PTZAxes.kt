/*
 * Stores PTZ axes as a bit mask with membership, union and removal operators.
 */
package com.melvinor.watchpost.core

/** A bit set of PTZ axes (bit-OR among them). */
data class PTZAxes(val rawValue: Int) {
    /**
     * True only if every bit of other is set; for example All (7) contains Zoom (2).
     */
    operator fun contains(other: PTZAxes): Boolean = (rawValue and other.rawValue) == other.rawValue

    operator fun plus(other: PTZAxes): PTZAxes = PTZAxes(rawValue or other.rawValue)

    /**
     * Clears other's bits: All minus Zoom gives 5, PanTilt plus Focus.
     */
    operator fun minus(other: PTZAxes): PTZAxes = PTZAxes(rawValue and other.rawValue.inv())

    val isEmpty: Boolean get() = rawValue == 0

    companion object {
        val None = PTZAxes(0)
        val PanTilt = PTZAxes(1 shl 0)
        val Zoom = PTZAxes(1 shl 1)
        val Focus = PTZAxes(1 shl 2)
        val All: PTZAxes = PanTilt + Zoom + Focus
    }
}
