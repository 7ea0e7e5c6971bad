package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The reachability health loop's policy knobs.
 *
 * One rule for every vendor: does the host accept a TCP connection? The
 * decision reduces to "is there a host, and is the target reached via a relay."
 */
object ReachRule {
    /** Seconds between probe sweeps. */
    val interval = 30.seconds

    /** How long to wait for a direct connect before giving up. */
    val directTimeout = 4.seconds

    /** How long to wait for a relay connect before giving up. */
    val relayTimeout = 8.seconds

    /** Parallel probes per sweep. */
    const val concurrency = 6

    /** The probe a PROFILE warrants, or not at all.
     *
     *  None for cloud or account-routed profiles, HikConnect, or a listing
     *  with no host or port; otherwise relay or direct as [relayed] says. */
    fun target(
        vendor: Vendor,
        cloud: Boolean,
        viaAccount: Boolean,
        host: String,
        port: Int,
        relayed: Boolean,
    ): ReachTarget {
        // A port of 0 means no port is listed, so there is nothing to probe.
        if (cloud || viaAccount || vendor == Vendor.HikConnect || host.isEmpty() || port == 0) return ReachTarget.None
        return if (relayed) ReachTarget.Relay(host, port) else ReachTarget.Direct(host, port)
    }

    /** The probe a DEVICE warrants — same shape, decided by its checked
     *  interface. A router is never probed through a relay unless
     *  [routerAllowed]. */
    fun target(
        equipment: List<DeviceInterface>,
        kind: DeviceKind,
        host: String,
        relayed: Boolean,
        routerAllowed: Boolean,
    ): ReachTarget {
        // The relayed flag selects which interface is checked. No checked interface, or one
        // without a port, means no probe.
        val port = DeviceInterface.checked(equipment, relayed)?.port
        if (host.isEmpty() || port == null) return ReachTarget.None
        if (relayed) {
            // Only relayed probes of routers are gated; a direct router probe always goes ahead.
            if (kind == DeviceKind.Router && !routerAllowed) return ReachTarget.None
            return ReachTarget.Relay(host, port)
        }
        return ReachTarget.Direct(host, port)
    }
}
