package com.melvinor.watchpost.core

/** Which known client version to sign with. When the server refuses one with
 *  `1052690`, the caller moves on to the next untried version. */
class HikConnectVersionPicker(preferred: Int? = null) {
    /** `preferred`, or the first known version, until [refused] moves on. */
    var current: Int = preferred ?: HikConnectClientVersion.known[0]
        private set

    private val tried = mutableSetOf<Int>()

    /** Move to the next untried version for a 1052690. `null` for any other
     *  code, or when the list is spent. */
    fun refused(code: Int): Int? {
        if (code != HikConnectClientVersion.refusal) return null
        // Marking current as tried first means the next pick always differs from it.
        tried.add(current)
        // Once every known version is tried, `current` is left unchanged.
        val next = HikConnectClientVersion.known.firstOrNull { it !in tried } ?: return null
        current = next
        return next
    }

}
