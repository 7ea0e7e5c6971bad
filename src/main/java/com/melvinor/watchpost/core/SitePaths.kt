package com.melvinor.watchpost.core

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlin.time.Duration.Companion.seconds

object SitePaths {

    /** The site's local device to use: the first one in live view, else the first one. */
    fun target(site: String, devices: List<DeviceRecord>): DeviceRecord? {
        val candidates = devices.filter { it.siteID == site && !it.cloud && !it.isEquipment }
        // Returns null when the site has no local, non-equipment device.
        return candidates.firstOrNull { it.inLive } ?: candidates.firstOrNull()
    }

    /** Picks the path from the reachable answers, else keeps the current one, else direct. */
    fun next(site: DeviceSite, answers: Map<SitePath, PathAnswer>, current: SitePath?): SitePath {
        // Relay failures and NoAnswer both count as unreachable.
        val live = answers.filterValues { it == PathAnswer.Reachable }.keys
        // A current path is kept even if it did not answer, so long as no reachable path is
        // chosen.
        return site.path(live) ?: current ?: SitePath.Direct
    }

    /** Probes every path of the site at once and collects the answers. */
    suspend fun probe(
        site: DeviceSite,
        host: String,
        port: Int,
        relays: Map<String, HubRelay>,
        every: Boolean,
        direct: suspend (String, Int) -> Boolean = { h, p -> SiteProbe.direct(h, p) },
        viaRelay: suspend (HubRelay, String, Int) -> RelayAnswer =
            { relay, channel, p -> SiteProbe.relay(relay, channel, p, 6.seconds) },
    ): Map<SitePath, PathAnswer> = coroutineScope {
        val probes = site.paths.associateWith { path ->
            val pathHost = site.address(host, path)
            async {
                // A route with no matching relay is probed directly at the route's address
                // instead.
                when (path) {
                    SitePath.Direct ->
                        if (direct(host, port)) PathAnswer.Reachable else PathAnswer.NoAnswer
                    is SitePath.Route -> relays[path.id]?.let { relay ->
                        when (val reply = viaRelay(relay, pathHost, port)) {
                            RelayAnswer.Ok -> PathAnswer.Reachable
                            else -> PathAnswer.Relay(reply)
                        }
                    } ?: if (direct(pathHost, port)) PathAnswer.Reachable else PathAnswer.NoAnswer
                }
            }
        }
        val answers = mutableMapOf<SitePath, PathAnswer>()
        val pending = probes.toMutableMap()
        while (pending.isNotEmpty()) {
            // Waits for whichever pending probe finishes first; each answer carries its path, so
            // the finished job can be taken out of pending before the next round.
            val (path, answer) = select<Pair<SitePath, PathAnswer>> {
                pending.forEach { (p, job) -> job.onAwait { result -> p to result } }
            }
            pending.remove(path)
            answers[path] = answer
            // A reachable direct path ends the probe early, unless every answer is
            // wanted or the site has a fixed path; the probes still running are cancelled.
            if (path == SitePath.Direct && answer == PathAnswer.Reachable
                && !every && site.validFixedPath == null) break
        }
        // After an early break the remaining probes are still running, and coroutineScope would
        // wait for them before returning, so they are cancelled here.
        pending.values.forEach { it.cancel() }
        answers
    }

    /** Paths to reconnect with, for sites that have routes: the fixed path, else the
     * saved one if the site still offers it, else direct. */
    fun restored(sites: List<DeviceSite>, saved: Map<String, SitePath>): Map<String, SitePath> =
        sites.filter { it.routes.isNotEmpty() }.associate {
            // A saved path the site no longer offers is dropped rather than restored.
            it.id to (it.validFixedPath ?: saved[it.id]?.takeIf { p -> p in it.paths } ?: SitePath.Direct)
        }

    /** Hub relays to open: one for each site whose path is a known route. */
    fun relays(
        sites: List<DeviceSite>,
        paths: Map<String, SitePath>,
        relay: (SiteRoute) -> HubRelay?,
    ): List<HubRelay> = sites.mapNotNull { site ->
        val routeId = (paths[site.id] as? SitePath.Route)?.id ?: return@mapNotNull null
        // A route id the site does not know yields no relay.
        site.route(routeId)?.let(relay)
    }

    /** Host a device connects to, following the site's current path; the host as is
     * when there is no site or no path. */
    fun connectionHost(host: String, site: DeviceSite?, paths: Map<String, SitePath>): String {
        val site = site ?: return host
        return paths[site.id]?.let { site.address(host, it) } ?: host
    }
}
