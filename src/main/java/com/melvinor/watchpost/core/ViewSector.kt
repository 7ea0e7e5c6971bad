/*
 * Models a viewing wedge as a center bearing and a width in degrees, mapped to unit-circle screen
 * offsets where 0° points up (negative y) and angles grow clockwise. Drawing uses outline and
 * handle, while touch input goes through bearing, starting and dragged, which turn an offset back
 * into a bearing; a finite heading is subtracted when drawing and added back on input, so both
 * directions agree.
 */
package com.melvinor.watchpost.core

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

data class ViewSector(val azimuth: Double, val angle: Double) {

    data class Offset(val x: Double, val y: Double)

    enum class Handle { Direction, Left, Right }

    /**
     * Rounding happens before the modulo, so 359.6 shows as 0 rather than 360.
     */
    val shownAzimuth: Int
        get() = rounded(azimuth) % 360

    val shownAngle: Int
        get() = maxOf(1, rounded(angle))

    val isFullCircle: Boolean
        get() = angle >= 360

    /**
     * Returns the apex at the origin, then steps+1 arc points from edge to edge; a full circle
     * leaves out the apex so the ring closes on itself.
     */
    fun outline(heading: Double = 0.0, arcSteps: Int = 16): List<Offset> {
        val steps = maxOf(arcSteps, 2)
        val visualAzimuth = azimuth - (heading.takeIf { it.isFinite() } ?: 0.0)
        val start = visualAzimuth - angle / 2
        val points = if (isFullCircle) mutableListOf<Offset>() else mutableListOf(Offset(0.0, 0.0))
        for (index in 0..steps) {
            val value = start + angle * index / steps
            val radian = value * Math.PI / 180
            points += Offset(sin(radian), -cos(radian))
        }
        return points
    }

    fun handle(handle: Handle, heading: Double = 0.0): Offset {
        val visualAzimuth = azimuth - (heading.takeIf { it.isFinite() } ?: 0.0)
        val value = when (handle) {
            Handle.Direction -> visualAzimuth
            // Clamping to 359 keeps the side handles apart on a full circle, where 360/2 would put
            // both at the back.
            Handle.Left -> visualAzimuth - minOf(angle, 359.0) / 2
            Handle.Right -> visualAzimuth + minOf(angle, 359.0) / 2
        }
        val radian = value * Math.PI / 180
        return Offset(sin(radian), -cos(radian))
    }

    fun dragged(handle: Handle, offset: Offset, heading: Double = 0.0): ViewSector {
        val value = bearing(offset, heading) ?: return this
        return when (handle) {
            Handle.Direction -> copy(azimuth = value)
            Handle.Left, Handle.Right -> {
                // The width is twice the angular distance from the center: azimuth 10 dragged to
                // 350 gives delta 340, half 20, angle 40; a half of 179 or more snaps to the full
                // circle.
                val delta = abs(value - azimuth) % 360
                val half = if (delta > 180) 360 - delta else delta
                copy(angle = if (half >= 179) 360.0 else maxOf(MINIMUM_ANGLE, half * 2))
            }
        }
    }

    companion object {
        const val DEFAULT_ANGLE = 90.0
        const val MINIMUM_ANGLE = 5.0

        fun of(azimuth: Double?, fieldOfView: Double?): ViewSector? {
            val value = DevicePlace.bearing(azimuth) ?: return null
            return ViewSector(value, DevicePlace.angle(fieldOfView) ?: DEFAULT_ANGLE)
        }

        fun of(place: ResolvedPlace): ViewSector? = of(place.azimuth, place.fieldOfView)

        fun bearing(offset: Offset, heading: Double = 0.0): Double? {
            if (!offset.x.isFinite() || !offset.y.isFinite() || offset.x * offset.x + offset.y * offset.y <= 1e-6) {
                return null
            }
            val value = atan2(offset.x, -offset.y) * 180 / Math.PI
            return DevicePlace.bearing(value + (heading.takeIf { it.isFinite() } ?: 0.0))
        }

        fun starting(offset: Offset, heading: Double = 0.0): ViewSector? {
            val value = bearing(offset, heading) ?: return null
            return of(value, null)
        }

        /** Rounds half up. */
        private fun rounded(value: Double): Int = floor(value + 0.5).toInt()
    }
}
