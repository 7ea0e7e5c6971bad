package com.melvinor.watchpost.core

/** ways reading the release feed can fail */
sealed class ReleaseFeedError(message: String) : Exception(message) {
    /**
     * Each case is one shared instance, so its stack trace comes from first use.
     */
    data object Unreachable : ReleaseFeedError("unreachable")
    data object Damaged : ReleaseFeedError("damaged")
    data object NewerFormat : ReleaseFeedError("newer format")
}
