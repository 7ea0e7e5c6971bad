package com.melvinor.watchpost.core

/**
 * A rectangle on the picture in unit coordinates, as [RulePoint] uses them: [x] and [y] are one
 * corner (0…1 across, y growing upward), [width] and [height] the extent from it.
 */
data class PictureRect(val x: Double, val y: Double, val width: Double, val height: Double)
