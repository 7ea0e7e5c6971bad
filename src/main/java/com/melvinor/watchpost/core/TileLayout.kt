package com.melvinor.watchpost.core

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.sqrt

/** Layout choices for the grid. Auto picks the smallest square that holds every channel. */
enum class TileLayout(val rawValue: Int) {
    Auto(0), One(1), Four(2), Nine(3), Sixteen(4);

    /** Columns for a square grid holding `count` channels. */
    fun columns(count: Int): Int = when (this) {
        One -> 1
        Four -> 2
        Nine -> 3
        Sixteen -> 4
        Auto -> max(1, ceil(sqrt(max(count, 1).toDouble())).toInt())
    }

    /** Channels it can show. Auto is capped at the largest fixed square. */
    val capacity: Int get() = if (this == Auto) 16 else columns(0) * columns(0)
}
