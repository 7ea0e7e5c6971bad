package com.melvinor.watchpost.core

/** An ONVIF Imaging service focus sample: manual/auto state plus whether the motor moves. */
data class ONVIFFocus(val auto: Boolean, val canMove: Boolean)
