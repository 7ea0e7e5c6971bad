package com.melvinor.watchpost.core

/** A path to a site: direct, or through one route. */
sealed class SitePath {
    data object Direct : SitePath()

    data class Route(val id: String) : SitePath()

    val text: String get() = when (this) {
        is Direct -> "direct"
        is Route -> id
    }

    companion object {
        /**
         * Anything but "direct" must parse as a UUID, otherwise this returns null.
         */
        fun of(text: String): SitePath? =
            if (text == "direct") Direct else uuidOf(text)?.let { Route(it) }
    }
}
