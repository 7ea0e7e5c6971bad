package com.melvinor.watchpost.core

/**
 * The pure, UI-free end of the auto-connect flow: what to offer, and what can be done to it.
 */
object ChannelCandidates {

    /**
     * Every camera present on the LAN and not yet connected, whether it still needs
     * activation or not, sorted by host.
     */
    fun unconnected(
        found: List<DiscoveredDevice>,
        registry: List<Pair<String, String>>,
        slots: List<ChannelSlot>,
        recorder: String,
    ): List<ChannelCandidate> {
        // Hosts already on a slot without a tour, the recorder itself and empty hosts are skipped.
        val taken = slots.filter { it.tour == null }.map { it.address }.toSet() +
            setOf(recorder, "")
        // Keeps one candidate per host. Repeat sightings of the same host are folded into it.
        val byHost = LinkedHashMap<String, ChannelCandidate>()
        for (d in found) {
            if (d.host in taken) continue
            // The repeat sighting is merged into a copy of the first device, not into the instance
            // already held.
            byHost[d.host] = byHost[d.host]?.let { it.copy(device = it.device.copy().apply { merge(d) }) }
                ?: ChannelCandidate(d)
        }
        // A configured camera that the sweep did not see is still listed, with its assigned name.
        for ((name, host) in registry) {
            if (host in taken) continue
            val existing = byHost[host]
            // A registry entry only adds the name. A host already seen keeps its discovered
            // device.
            byHost[host] = (existing ?: ChannelCandidate(DiscoveredDevice(host))).copy(name = name)
        }
        return byHost.values.sortedWith { a, b -> numericCompare(a.host, b.host) }
    }

    /**
     * Pairs each candidate that needs no activation with the next free cell, lowest first,
     * until the free cells run out.
     */
    fun assign(candidates: List<ChannelCandidate>, free: List<Int>): Map<String, Int> {
        val out = LinkedHashMap<String, Int>()
        // Free cells are handed out in ascending order.
        val queue = free.sorted().iterator()
        for (c in candidates) {
            // Candidates needing activation are skipped and do not use up a cell.
            if (c.needsActivation) continue
            if (!queue.hasNext()) break
            out[c.host] = queue.next()
        }
        return out
    }

    /** True when at least one free cell can be filled without activating anything. */
    fun canConnectAll(candidates: List<ChannelCandidate>, free: List<Int>): Boolean =
        free.isNotEmpty() && candidates.any { !it.needsActivation }
}
