package com.melvinor.watchpost.core

/** How the build reached the user. */
enum class DistributionChannel(val raw: String) {
    Direct("direct"),
    Play("play");

    /**
     * A null or unrecognised raw value maps to Direct rather than failing.
     */
    companion object {
        /**
         * The matching channel, or [Direct] for a value this build
         * doesn't recognise.
         */
        fun of(raw: String?): DistributionChannel =
            entries.firstOrNull { it.raw == raw } ?: Direct
    }
}
