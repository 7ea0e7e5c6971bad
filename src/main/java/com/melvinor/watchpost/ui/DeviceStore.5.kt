package com.melvinor.watchpost.ui

import android.content.Context
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.Hub
import com.melvinor.watchpost.core.HubDirectory
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SiteRoute
import com.melvinor.watchpost.core.validFixedPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class DeviceStore(context: Context) {

    /** Relay join tokens, keyed by route id. */
    private var routeTokens: Map<String, String> = emptyMap()

    /** Tunnel private keys, keyed by route id; kept apart from the join tokens. */
    private var tunnelKeys: Map<String, String> = emptyMap()

    /** Hub admin tokens, keyed by hub id. */
    private var hubAdmins: Map<String, String> = emptyMap()

    private val scope: CoroutineScope = MainScope()

    /** Removes a site together with its route credentials and path state. */
    fun removeSite(id: String) {
        // An unknown site or locked editing leaves everything untouched, credentials included.
        val site = site(id) ?: return
        if (!canEditSites) return
        for (route in site.routes) {
            routeTokens = routeTokens - route.id
            tunnelKeys = tunnelKeys - route.id
        }
        // A removed site's devices become local again.
        setDevices(
            devices.map { if (it.siteID == id) it.copy(siteID = null) else it },
        )
        setSites(sites.filterNot { it.id == id })
        setSitePaths(sitePaths - id)
        setPathChecks(pathChecks - id)
        // Routes are applied after the site and its path state are gone, so the removed site's
        // routes are no longer applied.
        applyRoutes()
        // Membership changed: every live device must log in again.
        devices.filter { it.inLive && !it.isEquipment() }.forEach { dropSessions(it.id) }
        refreshAll()
    }

    /** Places a device in a site (or in none) and drops the device's sessions. */
    fun setSite(device: String, site: String?) {
        if (!canEditSites) return
        if (site != null && this.site(site) == null) return
        val existing = this.device(device) ?: return
        // Placing a device in its current site does nothing, so its sessions stay.
        if (existing.siteID == site) return
        update(device) {
            it.copy(siteID = site)
        }
        dropSessions(device)
        scope.launch {
            // Paths are resolved before the device refreshes, so the refresh sees the new site's
            // paths.
            if (site != null) resolvePaths(setOf(site))
            refresh(device)
        }
    }

    /** Replaces a site's routes; tokens are kept only for routes the site still has. */
    fun updateRoutes(
        id: String,
        routes: List<SiteRoute>,
        fixedPath: SitePath?,
        tokens: Map<String, String>,
    ) {
        val site = site(id) ?: return
        if (storageLocked) return
        // Credentials of routes the site no longer has are dropped, both the token and the tunnel
        // key.
        for (oldRoute in site.routes) {
            if (routes.none { it.id == oldRoute.id }) {
                routeTokens = routeTokens - oldRoute.id
                tunnelKeys = tunnelKeys - oldRoute.id
            }
        }
        // Tokens for ids not among the new routes are ignored.
        routeTokens = routeTokens + tokens.filterKeys { tokenId ->
            routes.any { route -> route.id == tokenId }
        }
        setSites(sites.map { if (it.id == id) it.copy(routes = routes, fixedPath = fixedPath) else it })
        // Devices of the changed site must log in again.
        devices.filter { it.siteID == id }.forEach { dropSessions(it.id) }
        // A site with routes keeps its path state and has it resolved again below.
        if (routes.isEmpty()) {
            // A site without routes keeps no path state.
            setSitePaths(sitePaths - id)
            setPathChecks(pathChecks - id)
        }
        applyRoutes()
        scope.launch {
            resolvePaths(setOf(id))
            devices.filter { it.siteID == id && it.inLive && !it.isEquipment() }.forEach { refresh(it.id) }
        }
    }

    /** Detaches every route owned by a hub the caller intends to remove. */
    fun removeRoutes(site: DeviceSite, hub: Hub) {
        val current = site(site.id) ?: return
        val blocked = current.routes
            .filter { it.hubID == hub.id }
            .map { it.id }
            .toSet()
        // A fixed path that points at a detached route is cleared; any other fixed path is kept.
        val fixedPath = current.validFixedPath.let { if (it is SitePath.Route && it.id in blocked) null else it }
        // No tokens are passed, so the remaining routes keep their stored tokens, as updateRoutes
        // only drops those of routes that are gone.
        updateRoutes(
            id = current.id,
            routes = current.routes.filterNot { it.id in blocked },
            fixedPath = fixedPath,
            tokens = emptyMap(),
        )
    }

    // MARK: - Hubs

    fun hub(id: String?): Hub? = id?.let { identifier -> hubs.firstOrNull { it.id == identifier } }

    fun sites(hub: Hub): List<DeviceSite> = HubDirectory.sites(hub, sites)

    fun sitesToConnect(hub: Hub): List<DeviceSite> = HubDirectory.unconnected(hub, sites)

    /** Hubs can be edited only while storage is not locked. */
    val canEditHubs: Boolean get() = !storageLocked

    /** The stored admin token of a hub, or an empty string. */
    fun hubAdmin(hub: String): String = hubAdmins[hub].orEmpty()

    fun canManageHub(hub: Hub): Boolean = !storageLocked && hubAdmin(hub.id).isNotEmpty()

    fun canRemoveHub(hub: Hub): Boolean = !storageLocked && sites(hub).isEmpty()

    fun saveHub(hub: Hub, admin: String? = null): Hub {
        if (storageLocked) return hub
        // A match by id wins over a match by relay, and only an id match can report a moved relay.
        val existingIndex = hubs.indexOfFirst { it.id == hub.id }
        val relayIndex = hubs.indexOfFirst { it.sameRelay(hub) }
        val saved: Hub
        val relayChanged: Boolean
        if (existingIndex >= 0) {
            saved = hub
            relayChanged = !hubs[existingIndex].sameRelay(hub)
            setHubs(hubs.toMutableList().apply { this[existingIndex] = hub })
        } else if (relayIndex >= 0) {
            // A hub on an already known relay reuses that entry, taking the new name if it had none.
            val relay = hubs[relayIndex]
            relayChanged = false
            if (relay.name.isEmpty() && hub.name.isNotEmpty()) {
                val renamed = relay.copy(name = hub.name)
                saved = renamed
                setHubs(
                    hubs.map { if (it.id == relay.id) renamed else it },
                )
            } else {
                saved = relay
            }
        } else {
            // A new relay: the hub is appended.
            saved = hub
            relayChanged = false
            setHubs(hubs + saved)
        }
        // A null admin leaves the stored token as is; an empty one removes it.
        admin?.let { token ->
            hubAdmins = if (token.isEmpty()) hubAdmins - saved.id
            else hubAdmins + (saved.id to token)
        }
        save()
        // Runs after save so sessions are dropped against the stored hub list.
        if (relayChanged) hubMoved(saved)
        return saved
    }

    fun removeHub(hub: Hub) {
        // Only an unlocked hub with no sites can go, so no site is left pointing at a missing hub.
        if (!canRemoveHub(hub)) return
        hubAdmins = hubAdmins - hub.id
        setHubs(hubs.filterNot { it.id == hub.id })
        save()
    }

    /** After a hub's relay changes, the devices of its sites log in again and their paths are
     *  resolved anew. */
    private fun hubMoved(hub: Hub) {
        val siteIDs = sites(hub).map { it.id }.toSet()
        devices
            .filter { it.siteID in siteIDs }
            .forEach { dropSessions(it.id) }
        applyRoutes()
        scope.launch {
            resolvePaths(siteIDs)
            devices
                .filter { it.siteID in siteIDs && it.inLive && !it.isEquipment() }
                .forEach { refresh(it.id) }
        }
    }

    /** Saves the route's hub, adds or replaces the route in its site and stores the route's
     *  token and tunnel key. */
    fun setUpRoute(
        route: SiteRoute,
        site: String,
        hub: Hub,
        token: String,
        privateKey: String,
        admin: String? = null,
    ) {
        if (storageLocked) return
        val existing = this.site(site) ?: return
        // The route points at the hub saveHub returns, which is an existing entry when the relay
        // is already known, so its id can differ from hub.id.
        val routed = route.copy(hubID = saveHub(hub, admin).id)
        val routes = if (existing.routes.any { it.id == routed.id }) {
            existing.routes.map { if (it.id == routed.id) routed else it }
        } else {
            existing.routes + routed
        }
        // The key is stored before updateRoutes; that call keeps it because the route stays in the
        // list.
        val previousKey = tunnelKey(routed.id)
        if (previousKey != privateKey) tunnelKeys = tunnelKeys + (routed.id to privateKey)
        val previousToken = routeToken(routed.id)
        // When neither the route list nor its token changed, only the possibly new tunnel key is
        // saved, so the site's devices keep their sessions.
        if (routes == existing.routes && previousToken == token) {
            save()
            return
        }
        updateRoutes(
            id = site,
            routes = routes,
            fixedPath = existing.validFixedPath,
            tokens = mapOf(routed.id to token),
        )
    }

}
