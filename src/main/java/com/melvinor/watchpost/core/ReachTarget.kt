package com.melvinor.watchpost.core

/** Where a session connects. */
sealed class ReachTarget {
    /** No target to connect to. */
    data object None : ReachTarget()

    /** A direct path to the device. */
    data class Direct(val host: String, val port: Int) : ReachTarget()

    /** A path through a relay. */
    data class Relay(val host: String, val port: Int) : ReachTarget()
}
