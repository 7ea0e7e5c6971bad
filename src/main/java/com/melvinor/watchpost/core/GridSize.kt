package com.melvinor.watchpost.core

/** A grid size: the number of columns and of rows. */
data class GridSize(val columns: Int, val rows: Int)
