package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.ExchangeAccount
import com.melvinor.watchpost.core.ExchangeSnapshot
import com.melvinor.watchpost.core.HTTPCameraDevice
import com.melvinor.watchpost.core.HikvisionDevice
import com.melvinor.watchpost.core.Hub
import com.melvinor.watchpost.core.LicenseKeys
import com.melvinor.watchpost.core.LicenseSetup
import com.melvinor.watchpost.core.LiveSet
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.PlanPicture
import com.melvinor.watchpost.core.PlanState
import com.melvinor.watchpost.core.RegistryFile
import com.melvinor.watchpost.core.ReleaseVersion
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SitePathCheck
import com.melvinor.watchpost.core.VaultStorage
import com.melvinor.watchpost.core.XiongmaiDevice
import com.melvinor.watchpost.core.platformIO
import com.melvinor.watchpost.core.uuidOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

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
    private var mainStreamLimit = 2
    private val search = NetworkSearch()
    private val batch = BatchAddModel()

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

}
