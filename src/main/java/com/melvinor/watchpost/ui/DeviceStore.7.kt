package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.ExchangeAccount
import com.melvinor.watchpost.core.ExchangeSnapshot
import com.melvinor.watchpost.core.HikvisionDevice
import com.melvinor.watchpost.core.HubRoutes
import com.melvinor.watchpost.core.ImportAction
import com.melvinor.watchpost.core.ImportResult
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.LiveSet
import com.melvinor.watchpost.core.PlanPicture
import com.melvinor.watchpost.core.RegistryExport
import com.melvinor.watchpost.core.RegistryFile
import com.melvinor.watchpost.core.RegistryState
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.XiongmaiDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

class DeviceStore(
    private val storage: RegistryStorage,
    events: EventCenter,
) {
    private val backups = ConfigBackups(storage, Keychain)

    private val events: EventCenter = events

    var passwords: Map<String, String> = emptyMap()
        private set

    var accounts: List<ExchangeAccount> = emptyList()
        private set

    var liveSets: List<LiveSet> = emptyList()
        private set

    var routeTokens: Map<String, String> = emptyMap()
        private set

    var tunnelKeys: Map<String, String> = emptyMap()
        private set

    var hubAdmins: Map<String, String> = emptyMap()
        private set

    private val pathsChecked = mutableMapOf<String, Double>()

    var planImages: Map<String, PlanPicture> = emptyMap()
        private set

    var snapshots: Map<String, List<ExchangeSnapshot>> = emptyMap()
        private set

    private var mainAspects: Map<String, Double> = emptyMap()

    /** API sessions per device id. */
    private val sessions = mutableMapOf<String, XiongmaiDevice>()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** registry writes run here, off the main thread. */
    private val writer = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val refreshes = mutableMapOf<String, Job>()

    /** open archive connections per device id. */
    private val archives = mutableMapOf<String, HikvisionDevice>()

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
        setHeard(null); gridColumns = 2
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
        snapshots: ExchangeSnapshot.Scope,
    ): ByteArray {
        val export = state.export(
            chosen, origin, withPasswords, snapshots, recorderSettings = layout,
            whole, pickedSites, places,
        )
        // sealing with the password runs off the main thread
        return kotlinx.coroutines.withContext(Dispatchers.Default) { exportFileBytes(export, password) }
    }

    /** the export behind an exchange code: no snapshots and no layout. */
    private fun codeExport(
        chosen: List<DeviceRecord>, whole: Boolean, pickedSites: Set<String>,
        origin: String, withPasswords: Boolean, places: Boolean,
    ) = state.export(
        chosen, origin, withPasswords, snapshotScope = null, recorderSettings = false,
        whole, pickedSites, places,
    )

    /** byte size of the exchange code for this selection. */
    suspend fun codeBytes(
        chosen: List<DeviceRecord>, whole: Boolean, pickedSites: Set<String>,
        origin: String, withPasswords: Boolean, places: Boolean,
    ): Int {
        val export = codeExport(chosen, whole, pickedSites, origin, withPasswords, places)
        return kotlinx.coroutines.withContext(Dispatchers.Default) { codeBytesValue(export) }
    }

    /** the exchange code as a QR, sealed with the password (see `codeExport`). */
    suspend fun sealQR(
        chosen: List<DeviceRecord>, whole: Boolean, pickedSites: Set<String>,
        password: String,
        origin: String, withPasswords: Boolean, places: Boolean,
    ): QRShow {
        val export = codeExport(chosen, whole, pickedSites, origin, withPasswords, places)
        return kotlinx.coroutines.withContext(Dispatchers.Default) { sealQRValue(export, password) }
    }

    /** decoding with the password runs off the main thread. */
    suspend fun openCode(code: String, password: String): RegistryExport =
        kotlinx.coroutines.withContext(Dispatchers.Default) { openCodeValue(code, password) }

    suspend fun openExport(data: ByteArray, password: String): RegistryExport =
        kotlinx.coroutines.withContext(Dispatchers.Default) { openExportValue(data, password) }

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
            sessions.remove(id)
            archives.remove(id)?.let { sess -> scope.launch { sess.disconnect() } }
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
                    name = f[0], vendor = vendor, host = f[1], tcpPort = f[2].toIntOrNull() ?: continue,
                    user = f[3], inLive = "registry" !in f.drop(5),
                ),
                f[4],
                false,
            )
        }
    }

}
