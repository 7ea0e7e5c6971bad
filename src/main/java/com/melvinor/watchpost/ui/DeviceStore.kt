package com.melvinor.watchpost.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.AddressCheck
import com.melvinor.watchpost.core.AlarmSource
import com.melvinor.watchpost.core.ArchiveSource
import com.melvinor.watchpost.core.CameraDeviceFactory
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.ConnectionWay
import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.DeviceCredentials
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.EventRecord
import com.melvinor.watchpost.core.ExchangeAccount
import com.melvinor.watchpost.core.ExchangeFile
import com.melvinor.watchpost.core.ExchangeSnapshot
import com.melvinor.watchpost.core.HTTPCameraDevice
import com.melvinor.watchpost.core.HTTPCameraSetup
import com.melvinor.watchpost.core.HikvisionDevice
import com.melvinor.watchpost.core.Hub
import com.melvinor.watchpost.core.HubDirectory
import com.melvinor.watchpost.core.HubRelay
import com.melvinor.watchpost.core.HubRoutes
import com.melvinor.watchpost.core.ImportAction
import com.melvinor.watchpost.core.ImportResult
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.LicenseKeys
import com.melvinor.watchpost.core.LicenseSetup
import com.melvinor.watchpost.core.LiveSet
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.ONVIFDevice
import com.melvinor.watchpost.core.PTZAxes
import com.melvinor.watchpost.core.PTZControllable
import com.melvinor.watchpost.core.PathAnswer
import com.melvinor.watchpost.core.PlanPicture
import com.melvinor.watchpost.core.PlanState
import com.melvinor.watchpost.core.RTSPError
import com.melvinor.watchpost.core.RTSPStreaming
import com.melvinor.watchpost.core.RegistryAddress
import com.melvinor.watchpost.core.RegistryExport
import com.melvinor.watchpost.core.RegistryFile
import com.melvinor.watchpost.core.RegistryState
import com.melvinor.watchpost.core.RelayAnswer
import com.melvinor.watchpost.core.ReleaseVersion
import com.melvinor.watchpost.core.SettingsDialect
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SitePathCheck
import com.melvinor.watchpost.core.SitePaths
import com.melvinor.watchpost.core.SiteProbe
import com.melvinor.watchpost.core.SiteRoute
import com.melvinor.watchpost.core.SiteRouting
import com.melvinor.watchpost.core.StreamAspect
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.TCPError
import com.melvinor.watchpost.core.VaultStorage
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.XiongmaiDevice
import com.melvinor.watchpost.core.canRestart
import com.melvinor.watchpost.core.hasSettings
import com.melvinor.watchpost.core.hubRelay
import com.melvinor.watchpost.core.nowSeconds
import com.melvinor.watchpost.core.platformIO
import com.melvinor.watchpost.core.reboot
import com.melvinor.watchpost.core.route
import com.melvinor.watchpost.core.settingsDialect
import com.melvinor.watchpost.core.uuidOf
import com.melvinor.watchpost.core.validFixedPath
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Live, observable state built from storage. */
class DeviceStore(
    private val storage: RegistryStorage,
    /** Whether the app may reach the local network right now. */
    internal val localNetworkAllowed: () -> Boolean = { true },
    /** Where the event archive persists, separate from the device
     * registry. */
    eventStorage: RegistryStorage = MemoryStorage(),
    /** Where exported configuration backups get written. */
    val backups: ConfigBackups = MemoryBackups(),
    /** The account service; null while none is configured. */
    account: AccountStorage? = null,
    /** The exchange server address; null for unconfigured builds. */
    centerServer: String? = null,
    /** The license enforcement switch and verification keys. */
    licenseSetup: LicenseSetup = LicenseSetup(centerServer, LicenseKeys(emptyMap())),
    /** Where the license center caches its state. */
    licenseStorage: LicenseStorage = MemoryLicense(),
    /** The fallback plan for the license center. */
    licensePlan: PlanState? = null,
    /** The installed version and system major version, used by the
     * update center. */
    installed: ReleaseVersion? = null,
    systemMajor: Int? = null,
    /** Where the update center keeps its state. */
    updateStorage: UpdateStorage = MemoryUpdates(),
    /** The latest-version feed, or null. */
    updateFeed: String? = null,
) {
    var breakRTSP = false
    /** True while the app is in the background. */
    internal var inBackground = false
    private var leaving: Job? = null

    /** Called with the route whose token was refused. */
    private var routeTokenRefused: ((String) -> Unit)? = null

    /** The chosen live transport; null for automatic. */
    var transportOverride: LiveTransport? = null

    val inbox: InboxCenter
    val license: LicenseCenter
    val updates: UpdateCenter
    /** Archive of received device events. */
    val events: EventCenter

    // The inbox is built first because the license center takes it as a dependency. Moving this
    // line below the license center would not compile.
    init {
        inbox = InboxCenter(account, centerServer)
        license = LicenseCenter(licenseSetup, account, licenseStorage, inbox, licensePlan)
        // The update center is enabled when licensing is enforced or a feed is configured. With
        // neither, it is built disabled.
        updates = UpdateCenter(
            licenseSetup.enforced || updateFeed != null,
            installed,
            systemMajor,
            updateStorage,
            updateFeed,
        )
        events = EventCenter(eventStorage)
    }

    // Only this store replaces the list. Observers recompose when the whole list is reassigned,
    // not when a record is changed in place.
    var devices by mutableStateOf<List<DeviceRecord>>(emptyList()); private set
    /** Per-device reachability verdicts, keyed by device id. */
    var reachability by mutableStateOf<Map<String, DeviceReachability>>(emptyMap()); internal set
    /** The OS denied this app access to the local network. */
    var localNetworkDenied by mutableStateOf(false); internal set
    /** A refresh of all devices is in progress. */
    var refreshing by mutableStateOf(false); internal set
    var gridColumns by mutableStateOf(2); private set
    /** The channel whose audio is heard; null when none. */
    var heard by mutableStateOf<ChannelRef?>(null)
    /** Audio level 0.0–1.0. */
    var volume by mutableStateOf(1f); private set

    // These plain fields are not Compose state, so changing them does not trigger recomposition.
    // Readers see new values only when something observable also changes.
    private var passwords = mapOf<String, String>()
    var sites by mutableStateOf<List<DeviceSite>>(emptyList()); private set
    var hubs by mutableStateOf<List<Hub>>(emptyList()); private set
    private var accounts = listOf<ExchangeAccount>()
    private var liveSets = listOf<LiveSet>()
    private var routeTokens = mapOf<String, String>()
    private var tunnelKeys = mapOf<String, String>()
    /** The web-admin bearer per hub id. */
    private var hubAdmins = mapOf<String, String>()
    /** The per-site path plans, keyed by site id. */
    var sitePaths by mutableStateOf(mapOf<String, SitePath>()); private set
    /** Latest per-site path-check results, keyed by site id. */
    var pathChecks by mutableStateOf(mapOf<String, SitePathCheck>()); private set
    /** When each site was last path-checked. */
    private val pathsChecked = mutableMapOf<String, Double>()
    private var planImages = mapOf<String, PlanPicture>()
    /** Snapshots per account id. */
    private var snapshots = mapOf<String, List<ExchangeSnapshot>>()
    internal var streamKeys by mutableStateOf(mapOf<String, String>())
    internal var streamKeysRead by mutableStateOf(setOf<String>())
    /** Display aspect per main stream, keyed "<device id>#<channel>". */
    private var mainAspects = mapOf<String, Double>()
    /** Live device sessions keyed by device id. */
    private val sessions = mutableMapOf<String, XiongmaiDevice>()
    /** Live HTTP camera sessions keyed by device id. */
    private val httpCameras = mutableMapOf<String, HTTPCameraDevice>()
    // The SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate runs
    // work inline when the caller is already on the main thread, so state writes stay on that
    // thread.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** Serial I/O lane, so writes reach storage in submission order. */
    private val writer = CoroutineScope(SupervisorJob() + platformIO.limitedParallelism(1))
    /** Pending per-device refreshes, keyed by device id. */
    internal val refreshes = mutableMapOf<String, Job>()
    /** The storage vault's state; null when storage has no vault. */
    var encryption by mutableStateOf(storage.vault?.state); private set

    // Kotlin runs initializers in declaration order, so load() executes before the properties
    // declared below this block exist. It may only touch state declared above here.
    init {
        events.attach(this)
        load()
    }

    /** Live archive-device sessions keyed by record id. */
    private val archives = mutableMapOf<String, HikvisionDevice>()

    /** Concurrent main-stream cap. */
    var mainStreamLimit = 2
    val search = NetworkSearch()
    val batch = BatchAddModel()

    val offersInbox: Boolean get() = inbox.available

    val accountCount: Int get() = accounts.size

    // A store without a vault has null encryption, so it never reports as locked.
    val storageLocked: Boolean get() = encryption == VaultStorage.State.Locked

    /** The vault's recovery key; null without a vault. */
    val recoveryKey: String? get() = storage.vault?.recoveryKey

    private fun load() {
        // If nothing is stored or decoding fails, load returns before any assignment. Every field
        // then keeps its empty default, and a partial load never happens.
        val raw = storage.read() ?: return
        val file = RegistryFile.decode(raw) ?: return
        devices = file.devices
        passwords = file.passwords
        sites = file.sites
        hubs = file.hubs
        hubAdmins = file.hubAdmins
        accounts = file.accounts
        liveSets = file.liveSets
        routeTokens = file.routeTokens
        tunnelKeys = file.tunnelKeys
        planImages = file.planImages
        snapshots = file.snapshots
        restorePaths(
            file.preferences["sitePaths"]?.obj
                ?.mapNotNull { (key, v) -> v.string?.let { SitePath.of(it) }?.let { key to it } }?.toMap()
                ?: emptyMap()
        )
        // The stored column count is clamped to 1 or 2, so a saved 3 becomes 2 and a saved 0
        // becomes 1. A missing or non-integer value falls back to 2.
        gridColumns = file.preferences["gridColumns"]?.int?.coerceIn(1..2) ?: 2
        // The stored volume is clamped to 0.0–1.0, so a saved 1.5 plays at 1.0. A missing value
        // means full volume.
        volume = file.preferences["volume"]?.double?.toFloat()?.coerceIn(0f, 1f) ?: 1f
        // Keys are normalized to "<uuid>#<channel>" where the id part maps to a uuid.
        mainAspects = file.preferences["mainAspects"]?.obj
            ?.mapNotNull { (key, v) -> v.double?.let { "${uuidOf(key.substringBefore('#')) ?: key.substringBefore('#')}${key.substring(key.indexOf('#').coerceAtLeast(0))}" to it } }?.toMap()
            ?: emptyMap()
    }

    // -- Read model --

    fun device(id: String): DeviceRecord? = devices.firstOrNull { it.id == id }

    // This is recomputed on every read from the current devices and sites. Callers that read it
    // repeatedly within one pass pay for regrouping each time.
    val groups: List<Pair<DeviceSite?, List<DeviceRecord>>> get() = DeviceRegistry.grouped(
        devices, sites, DeviceRecord::siteID
    )

    /** The devices of [groups], in group order. */
    val ordered: List<DeviceRecord> get() = groups.flatMap { it.second }

    // Devices keep their group order here, so live devices appear in the same sequence as the
    // grouped list.
    val liveDevices: List<DeviceRecord> get() = ordered.filter { it.inLive }

    /** The channel a grid reference points to, if its device has it. */
    fun channel(ref: ChannelRef): ChannelInfo? =
        device(ref.deviceID)?.channels?.firstOrNull { it.number == ref.channel }

    // Grid channels follow the grouped device order, not the raw order of devices.
    val allChannels: List<ChannelRef> get() = DeviceRegistry.gridChannels(ordered)

    /** The number of hidden devices. */
    val hiddenCount: Int get() = DeviceRegistry.hiddenCount(devices)

    val onlineCount: Int get() = liveDevices.sumOf { device -> device.visibleChannels.count { it.status == ChannelInfo.Status.Online } }
    /**
     * Counts every status other than Online, NotConfigured included, so both counts together
     * always equal the visible channels of live devices.
     */
    val offlineCount: Int get() = liveDevices.sumOf { device -> device.visibleChannels.count { it.status != ChannelInfo.Status.Online } }

    /**
     * True only when the device exists and does not hide the channel; an unknown device gives
     * false, because null == false is false.
     */
    fun isInGrid(ref: ChannelRef): Boolean = device(ref.deviceID)?.hiddenInGrid?.contains(ref.channel) == false

    fun credentials(d: DeviceRecord): DeviceCredentials = DeviceCredentials(
        // Cloud devices use their host as is; others go through site routing.
        host = if (d.cloud) d.host else connectionHost(d.host, d.siteID),
        port = d.port, rtspPort = d.rtspPort, user = d.user, password = passwords[d.id] ?: "",
        cloud = d.cloud, httpCamera = d.httpCamera,
    )

    fun archiveSource(id: String): ArchiveSource? {
        val d = device(id) ?: return null
        if (!d.vendor.hasArchive || storageLocked) return null
        return when (d.vendor) {
            Vendor.Xiongmai -> xiongmai(d)
            Vendor.Hikvision -> hikvision(d)
            else -> null
        }
    }

    private fun hikvision(d: DeviceRecord): HikvisionDevice {
        val credentials = credentials(d)
        // A cached device is reused only while its credentials match the current ones, so a
        // changed password or routed host builds a new one.
        val existing = archives[d.id]?.takeIf { it.credentials == credentials }
        if (existing != null) return existing
        val device = HikvisionDevice(credentials)
        // The replaced device is released on the main scope without blocking; the new one is
        // already built and is cached on the next line.
        archives.remove(d.id)?.let { stale -> scope.launch { releaseHikvision(stale) } }
        return device.also { archives[d.id] = it }
    }

    fun alarmSource(id: String): AlarmSource? {
        val d = device(id) ?: return null
        if (!d.vendor.hasEvents || storageLocked) return null
        return when (d.vendor) {
            Vendor.Xiongmai -> xiongmai(d)
            Vendor.Hikvision -> hikvision(d)
            else -> null
        }
    }

    /// Devices to poll for events, each with its alarm source.
    val eventSources: List<Pair<DeviceRecord, AlarmSource>>
        get() = DeviceRegistry.eventSources(liveDevices).mapNotNull { d -> alarmSource(d.id)?.let { d to it } }

    /// What the event poll depends on.
    val eventSourcesKey: List<String> get() = if (storageLocked) emptyList() else DeviceRegistry.eventSources(liveDevices).map { d ->
        "${d.id} ${d.info?.kind} ${d.siteID} ${credentials(d).host} ${ d.channels.mapNotNull { ch -> ch.sourceHost }.joinToString(",") }"
    } + liveDevices.filter { d -> DeviceRegistry.eventsComeFromRecorder(d, liveDevices) }.map { "via ${it.id}" }

    fun canShowInArchive(r: EventRecord): Boolean {
        val ref = archiveRef(r)
        return archiveRecorders.any { it.id == ref.deviceID }
    }

    /// Where an event replays in the archive.
    fun archiveRef(r: EventRecord): ChannelRef = DeviceRegistry.archiveRef(r, devices)

    /**
     * Calling archiveSource here can create and cache devices as a side effect.
     */
    val archiveRecorders: List<DeviceRecord>
        get() = liveDevices.filter { it.info?.kind == DeviceInfo.Kind.Recorder && archiveSource(it.id) != null }

    private fun xiongmai(d: DeviceRecord): XiongmaiDevice? {
        if (d.vendor != Vendor.Xiongmai) return null
        val credentials = credentials(d)
        // Same reuse rule as the Hikvision cache: a session is kept only while its credentials
        // match.
        sessions[d.id]?.takeIf { it.credentials == credentials }?.let { return it }
        return XiongmaiDevice(credentials).also { sessions[d.id] = it }
    }

    private fun httpCamera(d: DeviceRecord): HTTPCameraDevice? {
        if (d.vendor != Vendor.HttpCamera) return null
        val credentials = credentials(d)
        httpCameras[d.id]?.takeIf { it.credentials == credentials }?.let { return it }
        return HTTPCameraDevice(credentials).also { httpCameras[d.id] = it }
    }

    /// What the viewer needs to play a channel live.
    fun liveSource(ref: ChannelRef, quality: StreamQuality): LiveSource? {
        val d = device(ref.deviceID)
            ?: return null
        // Hikvision waits for its stream keys unless the device has already failed.
        if (d.vendor == Vendor.Hikvision &&
            streamKeysRead.contains(d.id) == false &&
            reachability[d.id] !is DeviceReachability.Failed) return null
        val transports = DeviceRegistry.transports(d.vendor, transportOverride ?: d.liveTransport)
        val rtspURL = if (transports.contains(LiveTransport.Rtsp))
            if (breakRTSP) "rtsp://${connectionHost(d.host, d.siteID)}:9/" else streamURL(ref, quality) else null
        val dvrip = if (transports.contains(LiveTransport.Dvrip)) xiongmai(d)?.let { LiveSource.DVRIP(it, ref.channel, quality) } else null
        val feed = httpCamera(d)?.let { LiveSource.Feed(it, ref.channel, quality) }
        /**
         * Null only when no transport gave a source; one usable source is enough.
         */
        if (rtspURL == null && dvrip == null && feed == null) return null
        val status = channel(ref)?.status
        /**
         * A channel with no status, or no channel record, counts as online; only Offline and
         * NotConfigured block it.
         */
        val online = status != ChannelInfo.Status.Offline && status != ChannelInfo.Status.NotConfigured
        return LiveSource(rtspURL, dvrip, feed, online, streamKeys[d.id], hasNoPassword(d))
    }

    /// No account and no stored password.
    fun hasNoPassword(d: DeviceRecord): Boolean = d.accountID == null && passwords[d.id].isNullOrEmpty()

    fun failureText(d: DeviceRecord, error: Throwable): String {
        // The missing-password text is shown only when there is no account and no stored password,
        // and the error is an RTSP Unauthorized or a refusal.
        if (hasNoPassword(d) && (error is RTSPError.Unauthorized || AddressCheck.isRefusal(error)))
            return S.passwordMissing
        return S.failure(error)
    }

    /// Logins that come from an account are not edited here.
    fun canEditLogin(d: DeviceRecord): Boolean = !storageLocked && d.accountID == null && !d.isEquipment

    fun saveLogin(id: String, user: String, password: String) {
        val d = device(id)
        // Unknown devices and logins that cannot be edited are ignored without any signal.
        if (d == null || !canEditLogin(d)) return
        if (d.user != user) update(id) { it.copy(user = user) }
        passwords = passwords + (id to password)
        // Dropping both caches makes the next access build sessions with the new credentials.
        sessions.remove(id)?.let { stale -> scope.launch { releaseXiongmai(stale) } }
        archives.remove(id)?.let { stale -> scope.launch { releaseHikvision(stale) } }
        streamKeys = streamKeys - id
        // Clearing the read marker and setting reachability to Unknown makes liveSource return
        // null for a Hikvision device until its keys are read again.
        streamKeysRead = streamKeysRead - id
        reachability = reachability + (id to DeviceReachability.Unknown)
        // Saved before the refresh, so the refresh runs with the stored login.
        save()
        refresh(id)
    }

    /// Failure message of the channel's device, if it failed.
    fun sourceFailure(ref: ChannelRef): String? = (reachability[ref.deviceID] as? DeviceReachability.Failed)?.message

    /// ONVIF channels carry their own stream URIs; other vendors build one from the device.
    private fun streamURL(ref: ChannelRef, quality: StreamQuality): String? {
        val d = device(ref.deviceID) ?: return null
        if (d.vendor == Vendor.Onvif) {
            // Falls back to the Main stream when the requested quality is absent; with neither, no
            // URL.
            val stream = channel(ref)?.streams?.let { it[quality] ?: it[StreamQuality.Main] } ?: return null
            // Route the stream's host through the device's site.
            return SiteRouting.replacingHost(stream) { connectionHost(it, d.siteID) }
        }
        // A fresh device is built on every call; vendors without RTSPStreaming, or an empty URL,
        // give null.
        return CameraDeviceFactory.make(d.vendor, credentials(d)).let { it as? RTSPStreaming }
            ?.streamURL(ref.channel, quality)?.takeIf { it.isNotEmpty() }
    }

    fun canChooseLiveTransport(d: DeviceRecord): Boolean = DeviceRegistry.canChooseLiveTransport(d.vendor)

    fun canSetCameraControl(d: DeviceRecord): Boolean = !storageLocked && DeviceRegistry.canSetCameraControl(d.vendor)

    fun cameraControl(id: String): PTZAxes {
        val d = device(id) ?: return PTZAxes.None
        // Stored axes are ignored when the vendor or a locked storage forbids control.
        return if (canSetCameraControl(d)) d.ptzAxes else PTZAxes.None
    }

    fun offersCameraControl(id: String): Boolean {
        val d = device(id) ?: return false
        return !storageLocked && DeviceRegistry.offersCameraControl(d.vendor, d.ptzAxes)
    }

    fun setCameraControl(id: String, axes: PTZAxes) {
        val d = device(id) ?: return
        if (!canSetCameraControl(d)) return
        update(id) { it.copy(ptzAxes = axes) }
    }

    fun cameraControlDevice(id: String): ControlledCamera? {
        val d = device(id) ?: return null
        if (!canSetCameraControl(d)) return null
        return when (d.vendor) {
            // The Xiongmai device is the shared cached session, so it is not marked owned; the
            // ONVIF device is new on every call.
            Vendor.Xiongmai -> xiongmai(d)?.let { ControlledCamera(it, false) }
            Vendor.Hikvision -> null
            Vendor.Onvif -> ControlledCamera(ONVIFDevice(credentials(d)), true)
            // Listing every vendor keeps the when exhaustive, so a new vendor has to be decided
            // here.
            Vendor.Dahua, Vendor.HttpCamera, Vendor.HikConnect, Vendor.Generic -> null
        }
    }

    fun canRestart(d: DeviceRecord): Boolean =
        !storageLocked && d.vendor.canRestart

    fun canOpenSettings(d: DeviceRecord): Boolean =
        !storageLocked && d.vendor.hasSettings && d.vendor != Vendor.HikConnect

    fun settingsDevice(id: String): SettingsDevice? {
        val d = device(id)?.takeIf { canOpenSettings(it) } ?: return null
        return when (d.vendor.settingsDialect) {
            SettingsDialect.Xiongmai -> xiongmai(d)?.let(SettingsDevice::Xiongmai)
            SettingsDialect.Hikvision -> SettingsDevice.Hikvision(hikvision(d))
            SettingsDialect.Onvif -> SettingsDevice.Onvif(ONVIFDevice(credentials(d)))
            // Vendors without a settings dialect have no settings device.
            null -> null
        }
    }

    // Launches work on the store's scope.
    fun background(work: suspend () -> Unit) {
        scope.launch { work() }
    }

    /** Thrown when a device can't be restarted from the app. */
    class RestartUnavailable : Exception("This device can't be restarted from the app")

    /**
     * Reboots a device and disconnects from it afterwards. Returns the
     * ONVIF device's reply, or an empty string for the other vendors.
     */
    suspend fun restart(id: String): String {
        val d = device(id)?.takeIf { canRestart(it) } ?: throw RestartUnavailable()
        return when (d.vendor) {
            Vendor.Xiongmai -> {
                val device = xiongmai(d) ?: throw RestartUnavailable()
                // The finally block disconnects even when the reboot throws.
                try {
                    device.session().reboot()
                } finally {
                    device.disconnect()
                }
                ""
            }
            Vendor.Hikvision -> {
                val device = CameraDeviceFactory.make(d.vendor, credentials(d)) as? HikvisionDevice ?: throw RestartUnavailable()
                try {
                    device.reboot()
                } finally {
                    device.disconnect()
                }
                ""
            }
            // The reboot reply is the value of the try expression, so it is what this function
            // returns.
            Vendor.Onvif -> {
                val device = CameraDeviceFactory.make(d.vendor, credentials(d)) as? ONVIFDevice ?: throw RestartUnavailable()
                try {
                    device.reboot()
                } finally {
                    device.disconnect()
                }
            }
            // These vendors always throw, even if canRestart allowed them.
            Vendor.Dahua, Vendor.HttpCamera, Vendor.HikConnect, Vendor.Generic -> throw RestartUnavailable()
        }
    }

    /**
     * A noted aspect wins. The one named by the channel's resolution is used only when none has
     * been noted for this channel.
     */
    fun mainAspect(ref: ChannelRef): Double? =
        mainAspects[ref.id] ?: StreamAspect.named(channel(ref)?.resolution)

    fun noteMainAspect(ref: ChannelRef, aspect: Double) {
        // A change of 0.001 or less is ignored, so repeated reports of the same aspect don't save
        // each time. For example, a stored 1.7770 against a reported 1.7778 differs by 0.0008 and
        // is skipped.
        if (abs((mainAspects[ref.id] ?: 0.0) - aspect) <= 0.001) return
        mainAspects = mainAspects + (ref.id to aspect)
        save()
    }

    /**
     * Adds a device with its password and optional stream key, then saves.
     */
    fun add(
        record: DeviceRecord,
        password: String,
        hideDuplicates: Boolean = true,
        streamKey: String? = null,
    ) {
        passwords = passwords + (record.id to password)
        streamKey?.let { streamKeys = streamKeys + (record.id to it) }
        // A record that already carries info counts as read.
        if (record.info != null) streamKeysRead = streamKeysRead + record.id
        val withAdded = devices + record
        // Duplicates are hidden only for records shown in live view. Other records are appended as
        // they are.
        devices = if (hideDuplicates && record.inLive) DeviceRegistry.hidingDuplicates(withAdded, record.id)
        else withAdded
        // Records with info start online, the rest unknown.
        reachability = reachability + (record.id to
            if (record.info != null) DeviceReachability.Online else DeviceReachability.Unknown)
        save()
    }

    fun remove(id: String) {
        // Stops any pending refresh for this id before the device's state is dropped.
        refreshes.remove(id)?.cancel()
        devices = devices.filter { it.id != id }
        passwords = passwords - id
        streamKeys = streamKeys - id
        streamKeysRead = streamKeysRead - id
        reachability = reachability - id
        snapshots = snapshots - id
        // The entries are dropped from the maps at once, but disconnect runs on the scope because this
        // function can't suspend.
        dropSessions(id)
        // Never leave the heard hint naming a removed row.
        if (heard?.deviceID == id) heard = null
        save()
    }

    fun rename(id: String, name: String) {
        val trimmed = name.trim()
        // Names that are blank or only whitespace are ignored. Others are stored trimmed.
        if (trimmed.isEmpty()) return
        update(id) { it.copy(name = trimmed) }
    }

    fun updateAddress(id: String, host: String, port: Int) {
        // An unknown id returns here, without dropping sessions or refreshing.
        device(id) ?: return
        update(id) { it.copy(host = host, port = port) }
        // Drop anything still speaking the old address.
        dropSessions(id)
        // Runs only after the cached session and archive have been dropped.
        refresh(id)
    }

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

    val gridQualityOfAll: StreamQuality?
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
        sessions.remove(id)?.let { dropped -> scope.launch { dropped.disconnect() } }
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
        is SitePath.Route -> when (val route = site.route(path.id)) {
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
        val route = (path(d.siteID) as? SitePath.Route)?.let { site(d.siteID)?.let { s -> s.route(it.id) } }
        return ConnectionWay.of(d.vendor, d.cloud, d.accountID != null, route)
    }

    val canEditSiteRoutes: Boolean get() = !storageLocked && sites.isNotEmpty()
    val canEditSites: Boolean get() = !storageLocked

    /**
     * An empty string is returned when no token is stored for the route.
     */
    fun routeToken(route: String): String = routeTokens[route] ?: ""

    fun tunnelKey(route: String): String = tunnelKeys[route] ?: ""

    fun relay(route: SiteRoute): HubRelay? =
        route.hubRelay(hub(route.hubID), routeToken(route.id))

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
        sessions.remove(id)?.let { dropped -> scope.launch { dropped.disconnect() } }
        archives.remove(id)?.let { dropped -> scope.launch { dropped.disconnect() } }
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
        devices = devices.map { if (it.siteID == id) it.copy(siteID = null) else it }
        sites = sites.filterNot { it.id == id }
        sitePaths = sitePaths - id
        pathChecks = pathChecks - id
        // Routes are applied after the site and its path state are gone, so the removed site's
        // routes are no longer applied.
        applyRoutes()
        // Membership changed: every live device must log in again.
        devices.filter { it.inLive && !it.isEquipment }.forEach { dropSessions(it.id) }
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
        sites = sites.map { if (it.id == id) it.copy(routes = routes, fixedPath = fixedPath) else it }
        // Devices of the changed site must log in again.
        devices.filter { it.siteID == id }.forEach { dropSessions(it.id) }
        // A site with routes keeps its path state and has it resolved again below.
        if (routes.isEmpty()) {
            // A site without routes keeps no path state.
            sitePaths = sitePaths - id
            pathChecks = pathChecks - id
        }
        applyRoutes()
        scope.launch {
            resolvePaths(setOf(id))
            devices.filter { it.siteID == id && it.inLive && !it.isEquipment }.forEach { refresh(it.id) }
        }
    }

    /** Detaches every route owned by a hub the caller intends to remove. */
    fun removeRoutes(site: DeviceSite, hub: Hub) {
        val current = site(site.id) ?: return
        val detached = current.routes
            .filter { it.hubID == hub.id }
            .map { it.id }
            .toSet()
        // A fixed path that points at a detached route is cleared; any other fixed path is kept.
        val fixedPath = current.validFixedPath.let { if (it is SitePath.Route && it.id in detached) null else it }
        // No tokens are passed, so the remaining routes keep their stored tokens, as updateRoutes
        // only drops those of routes that are gone.
        updateRoutes(
            id = current.id,
            routes = current.routes.filterNot { it.id in detached },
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
            hubs = hubs.toMutableList().apply { this[existingIndex] = hub }
        } else if (relayIndex >= 0) {
            // A hub on an already known relay reuses that entry, taking the new name if it had none.
            val relay = hubs[relayIndex]
            relayChanged = false
            if (relay.name.isEmpty() && hub.name.isNotEmpty()) {
                val renamed = relay.copy(name = hub.name)
                saved = renamed
                hubs = hubs.map { if (it.id == relay.id) renamed else it }
            } else {
                saved = relay
            }
        } else {
            // A new relay: the hub is appended.
            saved = hub
            relayChanged = false
            hubs = hubs + saved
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
        hubs = hubs.filterNot { it.id == hub.id }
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
                .filter { it.siteID in siteIDs && it.inLive && !it.isEquipment }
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
            pathChecks = pathChecks + (site.id to (pathChecks[site.id] ?: SitePathCheck()).copy(running = true))
            val record = SitePaths.target(site.id, devices)
            Job(
                site = site,
                target = target ?: record?.let { it.host to it.port },
                relays = site.routes.mapNotNull { route ->
                    val relay = relay(route) ?: return@mapNotNull null
                    // Routes without a relay are left out, so a site's relay map can be smaller
                    // than its route list.
                    route.id to relay
                }.toMap(),
            )
        }
        val found = withContext(Dispatchers.Default) {
            // A site with no device to aim at gets no answers, so it keeps its path.
            jobs.associate { job ->
                job.site.id to (job.target?.let { (host, port) -> SitePaths.probe(job.site, host, port, job.relays, every) } ?: emptyMap())
            }
        }

        val moved = mutableSetOf<String>()
        // Sites that were not probed have no entry in `found` and keep their path and check state.
        for (site in sites) {
            val answer = found[site.id] ?: continue
            pathChecks = pathChecks + (site.id to SitePathCheck(running = false, answers = answer, date = nowSeconds()))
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

    /** Rechecks the path of the site of the device [id], and asks the relay of the route in use
     *  whether that device answers. */
    suspend fun checkPath(id: String) {
        val device = device(id) ?: return
        val site = site(device.siteID) ?: return
        // Cloud devices and sites without routes have no path to check.
        if (device.cloud || site.routes.isEmpty()) return

        // Paths not resolved for more than 20 seconds are resolved again first.
        val stale = nowSeconds() - (pathsChecked[site.id] ?: 0.0) > 20
        // A site never checked counts from 0.0, so it is always resolved. For example, checked at
        // 100 and now 125 gives 25 > 20, so it resolves again.
        if (stale && site.id in resolvePaths(setOf(site.id))) {
            // [id] is left out here and handled below, after its reachability is reset to
            // Unknown.
            for (other in devices.filter { it.siteID == site.id && it.inLive && !it.isEquipment && it.id != id }) {
                refresh(other.id)
            }
            dropSessions(id)
            reachability = reachability + (id to DeviceReachability.Unknown)
            retryRefresh(id)
            return
        }

        // Otherwise ask the relay of the route the site is on.
        val held = path(site.id) as? SitePath.Route ?: return
        val route = site(site.id)?.let { it.route(held.id) } ?: return
        val relay = relay(route) ?: return
        val answer = SiteProbe.relay(relay, connectionHost(device.host, site.id), device.port)
        // Only a device already marked as failed gets the relay's reason.
        if (answer != RelayAnswer.Ok && reachability[id] is DeviceReachability.Failed) {
            reachability = reachability + (id to DeviceReachability.Failed(S.relayAnswer(answer)))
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
        val pending = refreshes.values.toList()
        leaving = scope.launch {
            for (job in pending) job.join()
            for (session in sessions.values) session.disconnect()
            sessions.clear()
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

    private fun save() {
        val bytes = RegistryFile.of(
            state,
            mapOf(
                "gridColumns" to JSONValue.of(gridColumns),
                "volume" to JSONValue.of(volume.toDouble()),
                "mainAspects" to JSONValue.of(mainAspects),
                "sitePaths" to JSONValue.of(sitePaths.mapValues { it.value.text }),
            ),
            hubAdmins,
        ).encode()
        writer.launch { storage.write(bytes) }
    }

    /** "reset everything": closes every API session and open archive, empties
     *  the whole registry, deletes the config backups and rewrites the registry
     *  empty. Only possible while the storage is unlocked and holds something. */
    val canResetStorage: Boolean
        get() = !storageLocked && (devices.isNotEmpty() || sites.isNotEmpty() ||
                hubs.isNotEmpty() || accounts.isNotEmpty())

    suspend fun resetEverything() {
        if (!canResetStorage) return
        refreshes.values.toList().forEach { it.cancelAndJoin() }
        refreshes.clear()
        DVRIPClient.closeAll()
        archives.values.toList().forEach { it.disconnect() }
        archives.clear()
        sessions.clear()
        devices = emptyList(); sites = emptyList(); hubs = emptyList()
        accounts = emptyList(); liveSets = emptyList()
        passwords = emptyMap(); routeTokens = emptyMap()
        tunnelKeys = emptyMap(); hubAdmins = emptyMap(); planImages = emptyMap()
        snapshots = emptyMap(); streamKeys = emptyMap(); streamKeysRead = emptySet()
        mainAspects = emptyMap(); reachability = emptyMap(); sitePaths = emptyMap(); pathChecks = emptyMap()
        pathsChecked.clear()
        heard = null; gridColumns = 2
        HubRoutes.shared.set(emptyList())
        backups.deleteAll()
        events.removeAll(); events.flush()
        save()
    }

    /** the registry's whole state as one value. */
    val state: RegistryState
        get() = RegistryState(
            devices, sites, hubs, accounts, liveSets,
            passwords, routeTokens, tunnelKeys, planImages, snapshots,
        )

    // MARK: — exchange: export / import

    val canExportRegistry: Boolean get() = !storageLocked &&
            (devices.isNotEmpty() || sites.isNotEmpty() || accounts.isNotEmpty())
    val canImportRegistry: Boolean get() = !storageLocked

    suspend fun exportFile(
        chosen: List<DeviceRecord>, whole: Boolean, pickedSites: Set<String>,
        password: String,
        origin: String, withPasswords: Boolean, places: Boolean, layout: Boolean,
        snapshots: ExchangeSnapshot.Scope?,
    ): ByteArray {
        val export = state.export(
            chosen, origin, withPasswords, snapshots, layout = layout,
            whole, pickedSites, places,
        )
        // sealing with the password runs off the main thread
        return withContext(Dispatchers.Default) { exportFileBytes(export, password) }
    }

    /** the export behind an exchange code: no snapshots and no layout. */
    private fun codeExport(
        chosen: List<DeviceRecord>, whole: Boolean, pickedSites: Set<String>,
        origin: String, withPasswords: Boolean, places: Boolean,
    ) = state.export(
        chosen, origin, withPasswords, snapshots = null, layout = false,
        whole, pickedSites, places,
    )

    /** byte size of the exchange code for this selection. */
    suspend fun codeBytes(
        chosen: List<DeviceRecord>, whole: Boolean, pickedSites: Set<String>,
        origin: String, withPasswords: Boolean, places: Boolean,
    ): Int {
        val export = codeExport(chosen, whole, pickedSites, origin, withPasswords, places)
        return withContext(Dispatchers.Default) { codeBytesValue(export) }
    }

    /** the exchange code as a QR, sealed with the password (see `codeExport`). */
    suspend fun sealQR(
        chosen: List<DeviceRecord>, whole: Boolean, pickedSites: Set<String>,
        password: String,
        origin: String, withPasswords: Boolean, places: Boolean,
    ): QRShow? {
        val export = codeExport(chosen, whole, pickedSites, origin, withPasswords, places)
        return withContext(Dispatchers.Default) { sealQRValue(export, password) }
    }

    /** decoding with the password runs off the main thread. */
    suspend fun openCode(code: String, password: String): RegistryExport =
        withContext(Dispatchers.Default) { openCodeValue(code, password) }

    suspend fun openExport(data: ByteArray, password: String): RegistryExport =
        withContext(Dispatchers.Default) { openExportValue(data, password) }

    /** commits an import: units that were neither merged nor skipped lose their
     *  API sessions, open archives and stream keys, then the affected sites'
     *  paths are resolved again and live devices refreshed. */
    fun applyImport(result: ImportResult) {
        if (storageLocked || result.isEmpty) return
        val removed = result.items
            .filter { it.action != ImportAction.Merge && it.action != ImportAction.Skip }
            .map { it.target }
        val st = state.applying(result)
        devices = st.devices; sites = st.sites; hubs = st.hubs
        accounts = st.accounts; liveSets = st.liveSets
        passwords = st.passwords; routeTokens = st.routeTokens
        tunnelKeys = st.tunnelKeys; planImages = st.planImages
        snapshots = st.snapshots
        restorePaths(sitePaths)
        // the imported unit starts without the old sessions, archives and stream keys
        for (id in removed) {
            dropSessions(id)
            streamKeys = streamKeys - id; streamKeysRead = streamKeysRead - id
            reachability = reachability + (id to DeviceReachability.Unknown)
        }
        save()
        scope.launch {
            // resolve paths for the units' sites and the imported sites
            val affected = removed.mapNotNull { device(it)?.siteID } +
                result.sites.map { it.id } + result.updatedSites.map { it.id }
            resolvePaths(affected.toSet())
            for (id in removed) {
                val rec = device(id) ?: continue
                if (rec.inLive && !rec.isEquipment) refresh(id)
            }
        }
    }

    /** seeds devices from text, one device per line: name, host, port, user,
     *  password, then optional flags (a vendor raw value, "registry"). Lines with
     *  the wrong field count, an already known host and vendor, or a bad port
     *  are skipped. */
    fun seed(text: String) {
        for (line in text.split(*charArrayOf())) {
            val f = line.split(*charArrayOf())
            if (f.size < 5 || f.size >= 8) continue
            val vendor = Vendor.entries.firstOrNull { f.drop(5).contains(it.rawValue) } ?: Vendor.Xiongmai
            if (devices.any { it.host == f[1] && it.vendor == vendor }) continue
            add(
                DeviceRecord(
                    name = f[0], vendor = vendor, host = f[1], port = f[2].toIntOrNull() ?: continue,
                    user = f[3], inLive = "registry" !in f.drop(5),
                ),
                f[4],
                false,
            )
        }
    }

    /**
     * Adds a site, with a hub and a route, from a space-separated line
     * (`name host:port ...`) unless a site with that name exists, then assigns
     * every device without a site to it. Does nothing while storage is locked
     * or when the line is malformed.
     */
    fun seedSite(text: String) {
        val s = text.split(' ')
        val address = s.getOrNull(1)?.split(':')?.takeIf { it.size == 2 }
            ?.let { it.getOrNull(1)?.toIntOrNull()?.let { port -> it[0] to port } }
        if (storageLocked || s.size < 5 || address == null) return
        val (host, port) = address
        val name = s[0]
        if (sites.none { it.name == name }) {
            val hub = saveHub(Hub(host = host, port = port, certificateSHA256 = s[3]))
            val route = SiteRoute(hubID = hub.id, network = s[4])
            routeTokens = routeTokens + (route.id to s[2])
            // The optional sixth field picks the site's path: empty routes
            // through the new route, "direct" goes direct.
            val path = when (s.getOrNull(5)) {
                "" -> SitePath.Route(route.id)
                "direct" -> SitePath.Direct
                else -> null
            }
            sites += DeviceSite(name = name, routes = listOf(route), fixedPath = path)
        }
        val site = sites.firstOrNull { it.name == name } ?: return
        devices = devices.map { if (it.siteID == null) it.copy(siteID = site.id) else it }
        restorePaths(sitePaths)
        save()
    }

    /** A channel reference from its `host channel` string. */
    fun ref(text: String?): ChannelRef? {
        if (text == null) return null
        val s = text.split(' ')
        val channel = s.getOrNull(1)?.toIntOrNull() ?: return null
        val record = devices.find { it.host == s[0] } ?: return null
        return ChannelRef(record.id, channel)
    }

    /** False while storage is locked. */
    val canAddSeveral get() = !storageLocked

    class UnsupportedVendor(val vendor: Vendor) :
        Exception(S.unsupportedVendor(vendor.brand))

    /** A camera opened for control. */
    class ControlledCamera(val device: PTZControllable, val owned: Boolean)

    /** Each device's name with its registry address. */
    val registryAddresses: List<Pair<String, RegistryAddress>>
        get() = devices.map {
            it.name to RegistryAddress(it.host, it.port, it.cloud, it.siteID, path(it.siteID) == SitePath.Direct)
        }

    /** Reads the device's info, channels and stream key, then marks it online, or failed with
     *  the reason; a failure while the local network is refused is noted in
     *  [localNetworkDenied]. Ends the refresh of [id]. */
    private suspend fun probe(record: DeviceRecord, id: String) {
        val own = currentCoroutineContext()[Job]
        try {
            val reading = DeviceStore.probe(record.vendor, credentials(record))
            update(id) { it.copy(info = reading.info, channels = reading.channels) }
            reading.streamKey?.let { streamKeys = streamKeys + (id to it) }
            streamKeysRead = streamKeysRead + id
            reachability = reachability + (id to DeviceReachability.Online)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e is TCPError.LocalNetworkDenied || !localNetworkAllowed()) localNetworkDenied = true
            reachability = reachability + (id to DeviceReachability.Failed(failureText(record, e)))
        } finally {
            // A newer refresh of the same device keeps its entry.
            if (refreshes[id] === own) refreshes.remove(id)
            refreshing = refreshes.values.any { it !== own && it.isActive }
        }
    }

    /** Runs the alarm feeds of the live devices while the caller watches. */
    suspend fun watchEvents() = syncEvents(this, true)

    /** The channels by grid reference, read as `channels[ref]`; see [channel]. */
    val channels = Channels()

    inner class Channels {
        operator fun get(ref: ChannelRef): ChannelInfo? = channel(ref)
    }

    private suspend fun releaseHikvision(device: HikvisionDevice) = DropHikvisionSession(device).run()

    private suspend fun releaseXiongmai(device: XiongmaiDevice) = DropXiongmaiSession(device).run()

    private suspend fun exportFileBytes(export: RegistryExport, password: String): ByteArray =
        ExportFile(export, password)()

    private fun codeBytesValue(export: RegistryExport): Int = CodeBytes(export)()

    private fun sealQRValue(export: RegistryExport, password: String): QRShow? = sealQr(export, password)

    private suspend fun openCodeValue(code: String, password: String): RegistryExport = OpenCode(code, password)()

    private fun openExportValue(data: ByteArray, password: String): RegistryExport = ExchangeFile.open(data, password)

    companion object {
		/** Connects to a device, reads its info, channels and stream key, then disconnects. */
		suspend fun probe(vendor: Vendor, credentials: DeviceCredentials): Reading {
			val device = CameraDeviceFactory.make(vendor, credentials) ?: throw UnsupportedVendor(vendor)
			return try {
				val info = device.connect()
				val channels = device.channels()
				Reading(info, channels, (device as? HikvisionDevice)?.streamKey(), (device as? HTTPCameraDevice)?.setup)
			} finally {
				device.disconnect()
			}
		}

		data class Reading(
			val info: DeviceInfo,
			val channels: List<ChannelInfo>,
			val streamKey: String? = null,
			val httpCamera: HTTPCameraSetup? = null,
		)
	}
}
