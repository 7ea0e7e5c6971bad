package com.melvinor.watchpost.ui

/** A rendered QR code: a square of modules, each dark or light. */
class QRMatrix(val size: Int, private val modules: BooleanArray) {
    /**
     * Index is row-major; callers keep x and y within 0 until size.
     */
    fun dark(x: Int, y: Int): Boolean = modules[y * size + x]
}
