package com.melvinor.watchpost.ui

/** Movement speeds for head, focus and zoom, as fractions of full speed. */
private object Speed {
    const val HEAD = 0.5
    const val FOCUS = 0.3
    const val ZOOM = 0.5
}
