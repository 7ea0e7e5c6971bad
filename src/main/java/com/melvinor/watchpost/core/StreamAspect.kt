package com.melvinor.watchpost.core

object StreamAspect {
    /** Default display aspect (16:9). */
    const val fallback: Double = 1920.0 / 1080.0

    /**
     * Frame sizes with non-square pixels: their width/height ratio is not the
     * aspect they are shown at.
     */
    private val squeezed: Set<Pair<Int, Int>> = setOf(
        704 to 576, 720 to 576, 352 to 288, 176 to 144, 960 to 576,
        704 to 480, 720 to 480, 352 to 240, 176 to 120, 960 to 480
    )

    /**
     * Display aspect for a frame size. Invalid or squeezed sizes use the main
     * stream's aspect, or 16:9 when it is unknown.
     */
    fun display(width: Int, height: Int, main: Double?): Double {
        if (width <= 0 || height <= 0) return main ?: fallback
        if (isSqueezed(width, height)) return main ?: fallback
        return width.toDouble() / height.toDouble()
    }

    /** Whether a frame size is one of the known squeezed sizes. */
    fun isSqueezed(width: Int, height: Int): Boolean =
        (width to height) in squeezed

    /** Aspect for a resolution string, or for a named resolution class. */
    fun named(resolution: String?): Double? {
        val raw = resolution?.trim() ?: return null
        if (raw.isEmpty()) return null
        val value = raw.lowercase()
        // Two positive numbers give the aspect directly unless the size is
        // squeezed; anything else is looked up by name.
        value.split('x', 'X', '×', '*').filter { it.isNotEmpty() }
            .takeIf { it.size == 2 }
            ?.let {
            val width = it[0].toIntOrNull()
            val height = it[1].toIntOrNull()
            if (width != null && height != null && width > 0 && height > 0 && !isSqueezed(width, height))
                return width.toDouble() / height.toDouble()
        }
        return names[raw.uppercase()]
    }

    private val names: Map<String, Double> = mapOf(
        "" to fallback, "" to fallback, "" to fallback, "" to fallback, "" to fallback,
        "" to 4.0 / 3, "" to 4.0 / 3, "" to 4.0 / 3, "" to 4.0 / 3
    )
}
