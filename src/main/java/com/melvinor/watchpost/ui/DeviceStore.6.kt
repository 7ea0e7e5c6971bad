package com.melvinor.watchpost.ui

import android.content.Context
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.HubRelay
import com.melvinor.watchpost.core.RelayAnswer
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SitePathCheck
import com.melvinor.watchpost.core.SitePaths
import com.melvinor.watchpost.core.SiteProbe
import com.melvinor.watchpost.core.nowSeconds
import com.melvinor.watchpost.core.route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceStore(context: Context) {
    private val storage = RegistryStorage(context)
    private val scope = CoroutineScope(Dispatchers.Default)
    val refreshes = mutableMapOf<String, Job>()

    var inBackground = false
    private var leaving: Job? = null
    private val pathsChecked = HashMap<String, Double>()
    /** Called with a route's id when its relay refuses the route's token. */
    var routeTokenRefused: ((hubID: String) -> Unit)? = null

    /**
     * Probes the routes of every site that has any (or only those in [only]) and picks each site's
     * path from the answers. Returns the ids of the sites whose path changed.
     */
@Suppress("CyclomaticComplexMethod", "NestedBlockDepth", "ReturnCount")
suspend fun resolvePaths(
        only: Set<String>? = null,
        target: Pair<String, Int>? = null,
        every: Boolean = false,
    ): Set<String> {
        // Inside this function `Job` means this local class and hides the coroutine Job type used
        // by the rest of the class.
        class Job(val site: DeviceSite, val target: Pair<String, Int>?, val relays: Map<String, HubRelay>)

        val candidates = sites.filter { it.routes.isNotEmpty() && (only == null || it.id in only) }
        if (storageLocked || candidates.isEmpty()) return emptySet()

        val now = nowSeconds()
        val jobs = candidates.map { site ->
            pathsChecked[site.id] = now
            // The site is marked as checking before any probe runs. The flag is cleared below once
            // the site's answer arrives.
            pathChecks = pathChecks + (site.id to (pathChecks[site.id] ?: SitePathCheck()).copy(checking = true))
            val record = SitePaths.target(site.id, devices)
            Job(
                site = site,
                target = target ?: record?.let { it.host to it.port },
                relays = site.routes.mapNotNull { route ->
                    val relay = relay(route) ?: return@mapNotNull null
                    // Routes without a relay are left out, so a site's relay map can be smaller
                    // than its route list.
                    val id = route.id
                    id to relay
                }.toMap(),
            )
        }
        val found = withContext(Dispatchers.Default) {
            jobs.associate { job -> job.site.id to SiteProbe.paths(job.site, job.target, job.relays, every) }
        }

        val moved = mutableSetOf<String>()
        // Sites that were not probed have no entry in `found` and keep their path and check state.
        for (site in sites) {
            val answer = found[site.id] ?: continue
            pathChecks = pathChecks + (site.id to SitePathCheck(checking = false, answers = answer, at = nowSeconds()))
            noteRefusals(answer)

            // No route answered: keep the last path, or go direct if there is none yet.
            val previous = sitePaths[site.id]
            val next = if (answer.isEmpty()) previous ?: SitePath.Direct
                       else SitePaths.next(site, answer, previous)
            // Only a real change counts as a move, so resolving to the same path drops no
            // sessions.
            if (sitePaths[site.id] != next) {
                sitePaths = sitePaths + (site.id to next)
                moved += site.id
            }
        }
        if (moved.isNotEmpty()) {
            // Devices on a moved site lose their sessions before the routes are applied again.
            for (device in devices.filter { it.siteID in moved }) dropSessions(device.id)
            applyRoutes()
        }
        return moved
    }

    /** Re-resolve paths and refresh the live devices on sites whose path moved. */
    fun recheckPaths(only: Set<String>? = null) {
        // Nothing is rechecked while in the background. enterForeground resolves paths itself.
        if (inBackground) return
        scope.launch {
            val moved = resolvePaths(only)
            for (device in devices.filter { it.siteID in moved && it.inLive && !it.isEquipment }) refresh(device.id)
        }
    }

    /** Rechecks paths when any site has managed routes. */
    fun networkChanged() {
        if (sites.none { it.routes.isNotEmpty() }) return
        recheckPaths()
    }

    /** Rechecks the path of the site of the device [after], and asks the relay of the route in use
     *  whether that device answers. */
    suspend fun checkPath(after: String) {
        val device = device(after) ?: return
        val site = site(device.siteID) ?: return
        // Cloud devices and sites without routes have no path to check.
        if (device.cloud || site.routes.isEmpty()) return

        // Paths not resolved for more than 20 seconds are resolved again first.
        val playing = nowSeconds() - (pathsChecked[site.id] ?: 0.0) > 20
        // A site never checked counts from 0.0, so it is always resolved. For example, checked at
        // 100 and now 125 gives 25 > 20, so it resolves again.
        if (playing && site.id in resolvePaths(setOf(site.id))) {
            // [after] is left out here and handled below, after its reachability is reset to
            // Unknown.
            for (other in devices.filter { it.siteID == site.id && it.inLive && !it.isEquipment && it.id != after }) {
                refresh(other.id)
            }
            dropSessions(after)
            reachability = reachability + (after to DeviceReachability.Unknown)
            retryRefresh(after)
            return
        }

        // Otherwise ask the relay of the route the site is on.
        val held = path(site.id) as? SitePath.Route ?: return
        val route = site(site.id)?.let { route(it, held.id) } ?: return
        val relay = relay(route) ?: return
        val answer = SiteProbe.relay(relay, connectionHost(device.host, site.id), device.port)
        // Only a device already marked as failed gets the relay's reason.
        if (answer != RelayAnswer.Ok && reachability[after] is DeviceReachability.Failed) {
            reachability = reachability + (after to DeviceReachability.Failed(S.relayAnswer(answer)))
        }

        // A refused token is reported so the route can be renewed.
        if (answer == RelayAnswer.TokenExpired || answer == RelayAnswer.TokenRevoked) {
            routeTokenRefused?.invoke(route.id)
        }
    }

    /** Waits for an in-flight refresh of [id] before refreshing it again. */
    private fun retryRefresh(id: String) {
        scope.launch {
            // When no refresh of [id] is in flight, this refreshes right away.
            refreshes[id]?.join()
            refresh(id)
        }
    }

    /** Waits for the refreshes in flight, then closes the sessions and drops what they held. */
    fun enterBackground() {
        if (inBackground) return
        inBackground = true

        // This is a snapshot: refreshes started after this point are not waited for.
        val done = refreshes.values.toList()
        leaving = scope.launch {
            for (job in done) job.join()
            for (session in sessions.values) session.close()
            sessions.clear()
            relaySessions.clear()
            lastSeen.clear()
        }
    }

    fun enterForeground() {
        if (!inBackground) return
        inBackground = false
        // Foreground work waits for any unfinished background teardown, so it never races the
        // session clearing.
        val catchingUp = leaving
        scope.launch {
            catchingUp?.join()
            // Resolve before refreshing, so devices are first asked through their site's current path.
            if (!storageLocked) resolvePaths()
            refreshAll()
        }
    }

    fun unlockStorage(recovery: String) {
        val vault = storage.vault ?: return
        vault.unlock(recovery)
        encryption = vault.state
        // Load only once the vault is unlocked and its state recorded.
        load()
        refreshAll()
    }

    /** Starts the vault over, discarding what it held. */
    fun startStorageOver() {
        val vault = storage.vault ?: return
        vault.startOver()
        encryption = vault.state
    }
}
