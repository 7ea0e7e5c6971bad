package com.melvinor.watchpost.core

/**
 * One motion command on the four continuous axes. A [isStill] value means no axis is moving.
 */
data class PTZMotion(
    val pan: Double = 0.0,
    val tilt: Double = 0.0,
    val zoom: Double = 0.0,
    val focus: Double = 0.0,
) {
    /**
     * Exact comparison: any nonzero speed, however small, counts as moving, and a NaN axis is
     * never still.
     */
    val isStill: Boolean
        get() = pan == 0.0 && tilt == 0.0 && zoom == 0.0 && focus == 0.0

    /** The same motion with every axis not in [axes] zeroed. */
    fun limited(axes: PTZAxes): PTZMotion = PTZMotion(
        pan = if (axes.contains(PTZAxes.PanTilt)) pan else 0.0,
        tilt = if (axes.contains(PTZAxes.PanTilt)) tilt else 0.0,
        zoom = if (axes.contains(PTZAxes.Zoom)) zoom else 0.0,
        focus = if (axes.contains(PTZAxes.Focus)) focus else 0.0,
    )
}
