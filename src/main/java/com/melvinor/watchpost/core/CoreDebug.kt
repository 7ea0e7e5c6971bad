package com.melvinor.watchpost.core

/** Debug switches shared across the session. */
object CoreDebug {
    var enabled: Boolean = false

    /**
     * This is set separately from [enabled]; nothing here links the two.
     */
    var raw: Boolean = false
}
