package com.melvinor.watchpost.core

/**
 * What answered when a path was tried.
 */
sealed class PathAnswer {
    /**
     * Only a relay answer can make tokenRefused true; Reachable and NoAnswer never do.
     */
    data class Relay(val answer: RelayAnswer) : PathAnswer()

    data object Reachable : PathAnswer()
    data object NoAnswer : PathAnswer()

    /** True when the relay answered that the token expired or was revoked. */
    val tokenRefused: Boolean
        get() = (this as? Relay)?.let { it.answer == RelayAnswer.TokenExpired || it.answer == RelayAnswer.TokenRevoked } ?: false
}
