package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melvinor.watchpost.core.DeviceDiscovery
import com.melvinor.watchpost.core.DiscoveredDevice
import com.melvinor.watchpost.core.SweepProgress
import com.melvinor.watchpost.core.merged
import com.melvinor.watchpost.core.sweep

import java.util.concurrent.CancellationException

/**
 * The network search as state. It answers first with what discovery knows and then sweeps the
 * local subnet; the sweep's hits stream in as they arrive and the search ends when the sweep does.
 */
class NetworkSearch {
    enum class Phase { Idle, Asking, Sweeping, Done }

    private companion object {
        /** Discovery sources that count as vendor queries. */
        val vendorQueries = setOf(
            DiscoveredDevice.Source.Xiongmai,
            DiscoveredDevice.Source.Sadp,
            DiscoveredDevice.Source.Onvif,
        )
    }

    /**
     * Compose state, written only by run.
     */
    var found: List<DiscoveredDevice> by mutableStateOf(emptyList())
        private set
    var phase: Phase by mutableStateOf(Phase.Idle)
        private set
    var sweepPhase: SweepProgress.Phase by mutableStateOf(SweepProgress.Phase.Looking)
        private set
    var addresses: Int by mutableStateOf(0)
        private set
    var hidden: Int by mutableStateOf(0)
        private set

    /** A search is underway, asking or sweeping. */
    val running get() = phase == Phase.Asking || phase == Phase.Sweeping
    val searched get() = phase == Phase.Done

    suspend fun run() {
        // A call while a search runs returns at once and never starts a second search.
        if (running) return
        // Reset everything so a rerun shows nothing from the last search.
        found = emptyList()
        addresses = 0
        hidden = 0
        sweepPhase = SweepProgress.Phase.Looking
        phase = Phase.Asking
        try {
            var fast: List<DiscoveredDevice> = emptyList()
            // Each emission replaces the whole list, and the last one stands as the discovery
            // answer.
            DeviceDiscovery.scan().collect { each ->
                fast = each
                found = each
            }
            // Hosts already answered by a vendor query are handed to the sweep.
            val known = fast.filter { hit -> hit.sources.any { it in vendorQueries } }.map { it.host }.toSet()
            phase = Phase.Sweeping
            DeviceDiscovery.sweep(known).collect { each ->
                found = DeviceDiscovery.merged(fast, each.devices)
                sweepPhase = each.phase
                addresses = each.addresses
                hidden = each.hidden
            }
            // Reached only once both flows complete.
            phase = Phase.Done
        } catch (cancel: CancellationException) {
            // Cancelled: back to idle and pass the cancellation on.
            phase = Phase.Idle
            throw cancel
        } catch (_: Exception) {
            // Any other failure ends the search with what was found so far.
            phase = Phase.Done
        }
    }
}
