package com.melvinor.watchpost.core

/**
 * Registry logic as pure functions: filter and search matching, address identity, sign-in hints,
 * grid order and stream budget.
 *
 * Network, keychain and UI do not live here.
 */
object DeviceRegistry {

    /** Main-stream slots the live grid may use on a phone. */
    const val PHONE_MAIN_STREAMS = 2

    /* -- filtering -- */

    /** Whether the entry passes the given filter. */
    fun matches(
        entry: RegistryEntry,
        filter: RegistryFilter,
        sites: Set<String>,
        hubSites: Set<String> = emptySet(),
    ): Boolean = when (filter) {
        RegistryFilter.All         -> true
        RegistryFilter.Live        -> entry.inLive
        is RegistryFilter.Site     -> entry.siteID == filter.id
        RegistryFilter.Unassigned  -> entry.siteID == null || entry.siteID !in sites
        RegistryFilter.NoSnapshot  -> !entry.hasSnapshot
        is RegistryFilter.Account  -> entry.accountID == filter.id
        is RegistryFilter.Hub      -> entry.siteID != null && entry.siteID in hubSites
        is RegistryFilter.Kind     -> entry.kind == filter.kind
    }

    /* -- search ---- */

    /**
     * The query is split into words; each word, folded, must occur in one of the entry's folded
     * texts. An empty query matches everything.
     */
    fun matches(entry: RegistryEntry, search: String): Boolean {
        val parts = entry.texts.map { PlatformText.folded(it) }
        val words = search.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        return words.all { word ->
            val need = PlatformText.folded(word)
            parts.any { it.contains(need) }
        }
    }

    /* -- grouping: organize pinned to a site renders inside it ---- */

    /**
     * Site group, then everything orphaned by site.
     * Groups without members are dropped; the order of [sites] is shown as-is.
     */
    fun <Device : Any> grouped(
        devices: List<Device>,
        sites: List<DeviceSite>,
        site: (Device) -> String?,
    ): List<Pair<DeviceSite?, List<Device>>> {
        val known = sites.map { it.id }.toSet()
        val list = sites.map { s -> s to devices.filter { site(it) == s.id } }
            .filter { it.second.isNotEmpty() }
            .toMutableList<Pair<DeviceSite?, List<Device>>>()
        val orphans = devices.filterNot { site(it)?.let { id -> id in known } ?: false }
        if (orphans.isNotEmpty()) list += null to orphans
        return list
    }

    /* -- device identity: host:port yields false on a shared address ---- */

    /**
     * Two non-cloud addresses on the same host but different ports, in the same site or both
     * direct.
     */
    fun sharesAddress(a: RegistryAddress, b: RegistryAddress): Boolean =
        !a.cloud && !b.cloud && a.host.normalized == b.host.normalized
            && a.host.normalized.isNotEmpty() && a.port != b.port
            && (a.site == b.site || (a.direct && b.direct))

    /**
     * Same host and cloud flag; for non-cloud addresses also the same port and the same site
     * (or both direct).
     */
    fun isSameDevice(a: RegistryAddress, b: RegistryAddress): Boolean {
        if (a.cloud != b.cloud) return false
        if (a.host.normalized != b.host.normalized
            || a.host.normalized.isEmpty()) return false
        if (a.cloud) return true
        return a.port == b.port && (a.site == b.site || (a.direct && b.direct))
    }

    /* -- keychain hints: prefer candidates with the same site or network ---- */

    /** Key for grouping by address: IPv4 zero-padded per segment, the rest lowercase with a "~" prefix. */
    fun addressKey(host: String): String {
        val segments = host.split('.')
        if (segments.size == 4 && segments.all { (it.toIntOrNull() ?: -1) in 0..255 && it.length <= 3 }) {
            return segments.joinToString(".") { it.padStart(3, '0') }
        }
        return "~" + host.lowercase()
    }

    fun signInChoices(
        candidates: List<SignInCandidate>,
        host: String,
        site: String?,
        limit: Int = 8,
    ): List<SignInChoice> {
        val ranked = candidates.withIndex().filter { it.value.user.isNotEmpty() }
            .sortedWith(compareBy({ rank(it.value, host, site) }, { it.index }))
            .map { it.value }
        val out = mutableListOf<SignInChoice>()
        for (c in ranked) {
            val i = out.indexOfFirst { it.user == c.user && it.password == c.password }
            if (i >= 0) out[i] = out[i].copy(names = out[i].names + c.name)
            else if (out.size < limit) out += SignInChoice(c.user, c.password, listOf(c.name))
        }
        return out
    }

    /** rank 0: same site, 1: same network, 2: the rest. The set closest to the target is higher on the list. */
    private fun rank(c: SignInCandidate, host: String, site: String?): Int {
        if (site != null && c.site == site) return 0
        val hostNetwork = network(host)
        if (hostNetwork != null && hostNetwork == network(c.host)) return 1
        return 2
    }

    private fun network(host: String): String? {
        val segments = host.normalized.split('.')
        if (segments.size != 4) return null
        if (!segments.all { (it.toIntOrNull() ?: -1) in 0..255 && it.length <= 3 }) return null
        return segments.take(3).joinToString(".")
    }

    private val String.normalized: String
        get() = trim().lowercase()

    /* -- adaptive grid: ~2 cells on the phone, explicit on the desktop ---- */

    fun gridColumns(choice: Int, width: Int): Int {
        if (width < 600) return choice.coerceIn(1, 2)  // phone regardless of the profile
        if (choice <= 1) return 2                      // "single" on a wide screen still gets two columns
        return when {
            width < 840 -> 3
            else -> 4
        }
    }

    /* -- grid order: live devices in list order ---- */

    /** Grid channels of the devices in live, in device list order. */
    fun gridChannels(devices: List<DeviceRecord>): List<ChannelRef> =
        devices.filter { it.inLive }
            .flatMap { d -> d.gridChannels.map { ChannelRef(d.id, it.number) } }

    /* -- grid cleanliness: recorder duplicates, hiding ---- */

    /** Visible channels hidden from the grid, counted over devices in live only. */
    fun hiddenCount(devices: List<DeviceRecord>): Int =
        devices.filter { it.inLive }
            .sumOf { d -> d.visibleChannels.count { it.number in d.hiddenInGrid } }

    fun duplicateRecorderChannels(devices: List<DeviceRecord>): List<ChannelRef> {
        val live = devices.filter { it.inLive }
        val cameras = live.filter { it.info?.kind == DeviceInfo.Kind.Camera }
        val recorders = live.filter { it.info?.kind == DeviceInfo.Kind.Recorder }
        return recorders.flatMap { recorder ->
            recorder.channels
                .filter { ch -> cameras.any { recorder.channel(it)?.number == ch.number } }
                .map { ChannelRef(recorder.id, it.number) }
        }
    }

    /**
     * Adding a camera or recorder hides the recorder channels that duplicate a live camera, as far
     * as they involve the added device.
     */
    fun hidingDuplicates(devices: List<DeviceRecord>, involving: String): List<DeviceRecord> {
        val added = devices.firstOrNull { it.id == involving } ?: return devices
        val duplicates = duplicateRecorderChannels(devices).filter { ref ->
            if (ref.deviceID == added.id) return@filter true
            val recorder = devices.first { it.id == ref.deviceID }
            recorder.channel(added)?.number == ref.channel
        }
        if (duplicates.isEmpty()) return devices
        return devices.map { d ->
            val hide = duplicates.filter { it.deviceID == d.id }.map { it.channel }
            if (hide.isEmpty()) d else d.copy(hiddenInGrid = d.hiddenInGrid + hide)
        }
    }

    fun camera(devices: List<DeviceRecord>, feeding: ChannelRef): DeviceRecord? {
        val device = devices.firstOrNull { it.id == feeding.deviceID } ?: return null
        val channel = device.channels.firstOrNull { it.number == feeding.channel } ?: return null
        val host = channel.sourceHost ?: return null
        return devices.firstOrNull { it.host == host && it.info?.kind == DeviceInfo.Kind.Camera }
    }

    /**
     * A Hikvision camera whose channel sits on a live Hikvision recorder that listens to events:
     * its events come through the recorder.
     */
    fun eventsComeFromRecorder(device: DeviceRecord, live: List<DeviceRecord>): Boolean =
        device.vendor == Vendor.Hikvision && device.info?.kind == DeviceInfo.Kind.Camera
            && live.any { r ->
                r.vendor == Vendor.Hikvision && r.info?.kind == DeviceInfo.Kind.Recorder
                    && r.activity.listensToEvents && r.channel(device) != null
            }

    fun eventSources(live: List<DeviceRecord>): List<DeviceRecord> =
        live.filter { it.activity.listensToEvents && !eventsComeFromRecorder(it, live) }

    fun recorderChannel(device: DeviceRecord, devices: List<DeviceRecord>): ChannelRef? {
        for (recorder in devices) {
            if (recorder.info?.kind != DeviceInfo.Kind.Recorder || recorder.id == device.id) continue
            val ch = recorder.channel(device) ?: continue
            return ChannelRef(recorder.id, ch.number)
        }
        return null
    }

    fun archiveRef(event: EventRecord, devices: List<DeviceRecord>): ChannelRef {
        val device = devices.firstOrNull { it.id == event.deviceID } ?: return event.ref
        if (device.info?.kind != DeviceInfo.Kind.Camera) return event.ref // bare recorder is the archive itself
        return recorderChannel(device, devices) ?: event.ref
    }

    /* -- source/control: who answers depends on the vendor, not on the address ---- */

    /**
     * Vendors without a choice use RTSP only; Auto tries RTSP, then DVRIP; otherwise the chosen
     * transport alone.
     */
    fun transports(vendor: Vendor, choice: LiveTransport): List<LiveTransport> =
        when {
            !canChooseLiveTransport(vendor) -> listOf(LiveTransport.Rtsp)
            choice == LiveTransport.Auto   -> listOf(LiveTransport.Rtsp, LiveTransport.Dvrip)
            else                               -> listOf(choice)
        }

    /** Only Xiongmai offers a choice of live transport. */
    fun canChooseLiveTransport(vendor: Vendor): Boolean = vendor == Vendor.Xiongmai

    fun canSetCameraControl(vendor: Vendor): Boolean =
        CameraDeviceFactory.movesCamera(vendor)

    fun offersCameraControl(vendor: Vendor, axes: PTZAxes): Boolean =
        canSetCameraControl(vendor) && !axes.isEmpty

    /* -- stream budget of the live grid ---- */

    /** (main, sub) streams the live grid opens. */
    fun gridStreamCount(devices: List<DeviceRecord>): Pair<Int, Int> {
        var main = 0
        var sub = 0
        for (d in devices.filter { it.inLive }) {
            val (m, s) = d.gridStreams.count(d.gridChannels.map { it.number })
            main += m
            sub += s
        }
        return main to sub
    }

    /** The quality all grid streams share, or null when mixed or empty. */
    fun gridQualityOfAll(devices: List<DeviceRecord>): StreamQuality? {
        val (main, sub) = gridStreamCount(devices)
        if (main == 0 && sub > 0) return StreamQuality.Sub
        if (sub == 0 && main > 0) return StreamQuality.Main
        return null
    }

    fun canShowMain(devices: List<DeviceRecord>, limit: Int = PHONE_MAIN_STREAMS): Boolean =
        gridStreamCount(devices).first < limit

    fun canShowAllMain(devices: List<DeviceRecord>, limit: Int = PHONE_MAIN_STREAMS): Boolean {
        val (main, sub) = gridStreamCount(devices)
        return main + sub <= limit
    }

    fun newDeviceGoesLive(existingDevices: Int): Boolean = existingDevices == 0
}
