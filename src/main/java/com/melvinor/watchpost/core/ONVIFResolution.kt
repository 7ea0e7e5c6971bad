package com.melvinor.watchpost.core

/**
 * One encode resolution, ordered by pixel count and then by width.
 *
 * @property width  horizontal resolution in pixels.
 * @property height vertical resolution in pixels.
 */
data class ONVIFResolution(val width: Int, val height: Int) : Comparable<ONVIFResolution> {
    /** Resolution as display text, e.g. `"1280×720"`. */
    val title: String get() = "${width}×${height}"

    override fun compareTo(other: ONVIFResolution): Int {
        // Widened to Long so large dimensions can't overflow Int. For example, 1280×720 = 921600
        // sorts before 1920×1080 = 2073600.
        val pixels = width.toLong() * height
        val others = other.width.toLong() * other.height
        // Equal areas fall back to width, so 720×1280 sorts before 1280×720.
        return if (pixels != others) pixels.compareTo(others) else width.compareTo(other.width)
    }
}
