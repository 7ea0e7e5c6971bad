package com.melvinor.watchpost.core

/** Progress of a network sweep for screen state. */
data class SweepProgress(
    val phase: Phase,
    val devices: List<DiscoveredDevice>,
    val hidden: Int,
    val addresses: Int,
) {
    enum class Phase { Looking, Scanning, Identifying, Done }
}
