package com.melvinor.watchpost.core

/**
 * What a PTZ camera can do.
 *
 * @property panTilt whether it can pan and tilt.
 * @property zoom    whether it can zoom.
 * @property maxPresets how many presets the camera will remember.
 * @property home    whether it can return to a home position.
 */
data class ONVIFPTZ(
    val panTilt: Boolean,
    val zoom: Boolean,
    val maxPresets: Int,
    val home: Boolean,
)
