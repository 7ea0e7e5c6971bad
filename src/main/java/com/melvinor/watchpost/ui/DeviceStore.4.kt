package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.ConnectionWay
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.HikvisionDevice
import com.melvinor.watchpost.core.HubRelay
import com.melvinor.watchpost.core.HubRoutes
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.PathAnswer
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SitePaths
import com.melvinor.watchpost.core.SiteRoute
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.XiongmaiDevice
import com.melvinor.watchpost.core.hubRelay
import com.melvinor.watchpost.core.route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DeviceStore {

    private lateinit var localNetworkAllowed: () -> Boolean

    private var inBackground = false

    private val sessions: MutableMap<String, XiongmaiDevice> = mutableMapOf()

    private lateinit var passwords: Map<String, String>

    /** How many channels may be on the main stream at once. */
    var mainStreamLimit: Int = 0

    /** Running probes by device id. */
    private lateinit var refreshes: MutableMap<String, Job>

    private lateinit var routeTokens: Map<String, String>

    private lateinit var tunnelKeys: Map<String, String>

    private var routeTokenRefused: ((String) -> Unit)? = null

    private val archives: MutableMap<String, HikvisionDevice> = mutableMapOf()

    private lateinit var scope: CoroutineScope

    fun setInGrid(ref: ChannelRef, shown: Boolean) {
        update(ref.deviceID) {
            it.copy(hiddenInGrid = if (shown) it.hiddenInGrid - ref.channel
                                   else     it.hiddenInGrid + ref.channel)
        }
    }

    /** Only devices in the live set are touched. */
    fun setAllInGrid(shown: Boolean) {
        devices = devices.map {
            if (!it.inLive) it
            else if (shown) it.copy(hiddenInGrid = emptySet())
            else            it.copy(hiddenInGrid = it.visibleChannels.map { ch -> ch.number }.toSet())
        }
        save()
    }

    fun setInLive(id: String, shown: Boolean) {
        val device = device(id) ?: return
        // Setting the same state again skips the save, the probe and the sound reset.
        if (device.inLive == shown) return
        val list = devices.map { if (it.id == id) it.copy(inLive = shown) else it }
        // Only one copy of a given camera stays in the live set.
        devices = if (shown) DeviceRegistry.hidingDuplicates(list, id) else list
        save()
        if (shown) refresh(id) else {
            // Stop probing it, and drop its sound.
            refreshes.remove(id)?.cancel()
            // Sound is dropped only when it belongs to this device.
            if (heard?.deviceID == id) heard = null
        }
    }

    /** The quality one channel is streamed at, [StreamQuality.Sub] when none is known. */
    fun gridQuality(ref: ChannelRef): StreamQuality =
        device(ref.deviceID)?.gridStreams?.quality(ref.channel) ?: StreamQuality.Sub

    /** Main is only allowed while the limit leaves room for it. */
    fun setGridQuality(ref: ChannelRef, quality: StreamQuality) {
        // A channel already on Main passes even when the limit is full, so only a switch to Main
        // needs room.
        if (quality == StreamQuality.Main &&
            gridQuality(ref) != quality &&
            !canShowMain) return
        update(ref.deviceID) { it.with(it.gridStreams.set(quality, ref.channel)) }
    }

    /** Same choice for every channel of every live device. */
    fun setGridQuality(quality: StreamQuality) {
        if (quality == StreamQuality.Main && !canShowAllMain) return
        devices = devices.map {
            if (!it.inLive) it else it.with(it.gridStreams.setAll(quality))
        }
        save()
    }

    val gridQualityOfAll: StreamQuality
        get() = DeviceRegistry.gridQualityOfAll(devices)

    val canShowMain: Boolean
        get() = DeviceRegistry.canShowMain(devices, mainStreamLimit)

    val canShowAllMain: Boolean
        get() = DeviceRegistry.canShowAllMain(devices, mainStreamLimit)

    fun setLiveTransport(id: String, transport: LiveTransport) {
        update(id) { it.copy(liveTransport = transport) }
    }

    fun chooseGridColumns(columns: Int) {
        // Only one or two columns exist. For example, 3 becomes 2 and 0 becomes 1.
        gridColumns = columns.coerceIn(1, 2)
        save()
    }

    fun toggleSound(ref: ChannelRef) {
        heard = if (heard == ref) null else ref
    }

    fun setVolume(value: Float, persist: Boolean) {
        // With persist off, values can change often, for example while a slider moves, without
        // saving each step.
        volume = value.coerceIn(0f, 1f)
        if (persist) save()
    }

    fun savePassword(id: String, password: String) {
        if (device(id) == null) return
        passwords = passwords + (id to password)
        // The old session is closed off the caller's path, so the probe below has to open a fresh
        // one with the new password.
        sessions.remove(id)?.let { dropped -> scope.launch { dropped.close() } }
        save()
        // Check again with the new password.
        refresh(id)
    }

    private fun update(id: String, change: (DeviceRecord) -> DeviceRecord) {
        val record = device(id) ?: return
        val changed = change(record)
        // An equal record means nothing changed, so nothing is written or saved.
        if (changed == record) return
        devices = devices.map { if (it.id == id) changed else it }
        save()
    }

    fun refreshAll() {
        // Paths of routed sites are resolved before their devices are probed.
        if (sites.any { it.routes.isNotEmpty() }) {
            // The paths must be resolved before the probes start, so both run in order inside one
            // coroutine. The return stops the plain loop below from probing twice.
            scope.launch {
                // Only sites that have a live device are resolved.
                resolvePaths(liveDevices.mapNotNull { it.siteID }.toSet())
                for (record in liveDevices) refresh(record.id)
            }
            return
        }
        for (record in liveDevices) refresh(record.id)
    }

    fun refresh(id: String) {
        // Nothing is probed while in the background. The device stays in its last known state.
        if (inBackground) return
        // A second call while a probe for this id is still running starts nothing new.
        if (refreshes[id]?.isActive == true) return
        val record = device(id) ?: return
        reachability = reachability + (id to DeviceReachability.Checking)
        refreshing = true
        refreshes[id] = scope.launch { probe(record, id) }
    }

    fun localNetworkAnswered() {
        // The denied flag is cleared only once access is granted, but the devices are re-probed
        // either way.
        if (localNetworkAllowed()) localNetworkDenied = false
        refreshAll()
    }

    fun site(id: String?): DeviceSite? = id?.let { wanted -> sites.firstOrNull { it.id == wanted } }

    /** The address to dial, taking the site's chosen path into account. */
    fun connectionHost(host: String, site: String?): String =
        SitePaths.connectionHost(host, site(site), sitePaths)

    fun pathTitle(path: SitePath, site: DeviceSite): String = when (path) {
        is SitePath.Route -> when (val route = route(site, path.id)) {
            // A route id with no matching route is shown as direct.
            null    -> S.directly
            else -> if (route.viaHub) S.viaHub(hub(route.hubID)?.title ?: "—")
                    else S.viaVPN(route.network)
        }
        else         -> S.directly
    }

    /** The path a device is reached over, or `null` when it is reached directly. */
    fun pathNote(d: DeviceRecord): String? {
        val of = site(d.siteID) ?: return null
        val path = sitePaths[of.id]?.takeIf { it != SitePath.Direct } ?: return null
        val endpoint = connectionHost(d.host, d.siteID)
        val shown = if (endpoint == d.host) "" else " · $endpoint"
        return pathTitle(path, of) + shown
    }

    /** Reports every route whose token was refused. */
    fun noteRefusals(answers: Map<SitePath, PathAnswer>) {
        for ((path, answer) in answers) {
            if (path is SitePath.Route && answer.tokenRefused) routeTokenRefused?.invoke(path.id)
        }
    }

    fun path(site: String?): SitePath =
        site?.let(sitePaths::get) ?: SitePath.Direct

    fun connectionWay(d: DeviceRecord): ConnectionWay {
        // There is a route only when the site's path is a Route that still exists on that site.
        val route = (path(d.siteID) as? SitePath.Route)?.let { site(d.siteID)?.let { s -> route(s, it.id) } }
        return ConnectionWay.of(d.vendor, d.cloud, d.accountID != null, route)
    }

    val canEditSiteRoutes: Boolean get() = !storageLocked && sites.isNotEmpty()
    val canEditSites: Boolean get() = !storageLocked

    /**
     * An empty string is returned when no token is stored for the route.
     */
    fun routeToken(route: String): String = routeTokens[route] ?: ""

    fun tunnelKey(route: String): String = tunnelKeys[route] ?: ""

    private fun relay(route: SiteRoute): HubRelay =
        hubRelay(route, hub(route.hubID), routeToken(route.id))

    private fun applyRoutes(persist: Boolean = true) {
        HubRoutes.shared.set(SitePaths.relays(sites, sitePaths, ::relay))
        // Nothing is saved while storage is locked.
        if (persist && !storageLocked) save()
    }

    private fun restorePaths(saved: Map<String, SitePath>) {
        sitePaths = SitePaths.restored(sites, saved)
        // These paths were just loaded, so they are applied without saving them back.
        applyRoutes(false)
    }

    /**
     * Both the live and the archive sessions of the device are closed.
     */
    private fun dropSessions(id: String) {
        sessions.remove(id)?.let { dropped -> scope.launch { dropped.close() } }
        archives.remove(id)?.let { dropped -> scope.launch { dropped.close() } }
    }

    fun addSite(name: String): DeviceSite? {
        val trimmed = name.trim()
        // A blank name returns null, so the caller knows no site was added.
        if (!canEditSites || trimmed.isEmpty()) return null
        val site = DeviceSite(name = trimmed)
        sites = sites + site
        save()
        return site
    }

    fun renameSite(id: String, name: String) {
        val trimmed = name.trim()
        if (!canEditSites) return
        if (trimmed.isEmpty()) return
        sites = sites.map { if (it.id == id) it.copy(name = trimmed) else it }
        save()
    }
}
