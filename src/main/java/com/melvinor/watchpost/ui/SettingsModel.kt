package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.ConfigSnapshot
import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.DVRIPError
import com.melvinor.watchpost.core.HikvisionAddress
import com.melvinor.watchpost.core.JSONPathComponent
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.ONVIFAddress
import com.melvinor.watchpost.core.SettingsDialect
import com.melvinor.watchpost.core.XMLTree
import com.melvinor.watchpost.core.XiongmaiBlock
import com.melvinor.watchpost.core.XiongmaiDevice
import com.melvinor.watchpost.core.XiongmaiField
import com.melvinor.watchpost.core.blocks
import com.melvinor.watchpost.core.elementsAreWrittenApart
import com.melvinor.watchpost.core.json
import com.melvinor.watchpost.core.settingsDialect
import com.melvinor.watchpost.core.nowSeconds
import com.melvinor.watchpost.core.notApplied
import com.melvinor.watchpost.core.read
import com.melvinor.watchpost.core.readSetting
import com.melvinor.watchpost.core.write
import com.melvinor.watchpost.core.writeSetting
import java.util.concurrent.CancellationException

/**
 * Settings
 * ---------------------------------------
 * One device's configuration: connection state, the fetched blocks, the edits made to
 * them, and whatever writing them back did.
 */
class SettingsModel(
    val deviceID: String,
    private val store: DeviceStore,
) {

    sealed interface Connection {
        data object Connecting : Connection
        data object Ready : Connection

        /** Carries the localized message. */
        data class Failed(val message: String) : Connection
    }

    sealed interface BlockState {
        data object Loading : BlockState
        data object Unsupported : BlockState

        /** Carries the localized message; loading again retries the read. */
        data class Failed(val message: String) : BlockState
        data class Loaded(val value: JSONValue) : BlockState
    }

    sealed interface Outcome {

        /** `saved` without a reboot. */
        data object Saved : Outcome

        /** Saved; the device needs a reboot. */
        data object RebootRequired : Outcome

        /** The re-read value doesn't match what was written; `what` lists the difference. */
        data class Differs(val what: String) : Outcome

        /** The write failed; `message` carries the localized description. */
        data class Failed(val message: String) : Outcome
    }

    var connection: Connection by mutableStateOf(Connection.Connecting)
        private set
    var blocks: Map<String, BlockState> by mutableStateOf(emptyMap())
        private set

    /** Unsaved edits, written back as whole block values. */
    var edits: Map<String, JSONValue> by mutableStateOf(emptyMap())
        private set

    /** The last write per block, until an edit, revert or dismissal clears it. */
    var outcomes: Map<String, Outcome> by mutableStateOf(emptyMap())
        private set

    /**
     * The address the device's current settings point to, once the application
     * has written a change that moved it. `null` while those settings still
     * name the address in use.
     */
    var movedTo: Address? by mutableStateOf(null)
        private set

    /** The device's settings dialect. */
    val dialect: SettingsDialect =
        store.device(deviceID)?.vendor?.settingsDialect ?: SettingsDialect.Xiongmai

    /** The address in use while it agrees with the device's settings. */
    private var origin: Address? =
        store.device(deviceID)?.let { Address(it.host, it.port) }

    private var device: SettingsDevice? = null
    private val documents: MutableMap<String, XMLTree> = mutableMapOf()

    val catalog: List<XiongmaiBlock> get() = dialect.blocks

    val xiongmai: XiongmaiDevice? get() = (device as? SettingsDevice.Xiongmai)?.device

    /**
     * An empty device type is treated as absent.
     */
    val deviceType: String? get() = xiongmai?.capabilities?.deviceType?.takeIf { it.isNotEmpty() }

    fun block(name: String): XiongmaiBlock? = catalog.firstOrNull { it.name == name }

    /** Connect to the device and prepare a session. */
    suspend fun start() {
        connection = Connection.Connecting
        val settingsDevice = store.settingsDevice(deviceID)
        // Stored even when null, so load and apply return early until a device is found.
        device = settingsDevice
        if (settingsDevice == null) {
            connection = Connection.Failed(S.settingsUnavailable)
            return
        }
        connection = try {
            when (settingsDevice) {
                is SettingsDevice.Xiongmai -> settingsDevice.device.connect()
                is SettingsDevice.Hikvision -> settingsDevice.device.connect()
                is SettingsDevice.Onvif -> settingsDevice.device.connect()
            }
            Connection.Ready
        } catch (cancellation: CancellationException) {
            // Cancellation propagates instead of showing as a failure.
            throw cancellation
        } catch (error: Exception) {
            Connection.Failed(S.failure(error))
        }
    }

    /** Disconnects an ONVIF session and forgets the device. */
    suspend fun stop() {
        (device as? SettingsDevice.Onvif)?.device?.disconnect()
        // With no device, load and apply do nothing until start runs again.
        device = null
    }

    fun state(name: String): BlockState? = blocks[name]

    /** The edited value, else the loaded one; null while neither exists. */
    fun value(name: String): JSONValue? = edits[name] ?: (blocks[name] as? BlockState.Loaded)?.value

    /** The block as last read from the device. */
    private fun loaded(name: String): JSONValue? = (blocks[name] as? BlockState.Loaded)?.value

    /**
     * The whole map is reassigned so the Compose state sees a new value. Changing an entry in
     * place would not notify.
     */
    private fun put(name: String, state: BlockState) {
        blocks = blocks + (name to state)
    }

    /** Skips a block already loaded unless `force`; a timeout is retried once. */
    suspend fun load(block: XiongmaiBlock, force: Boolean = false) {
        if (!force) {
            val existing = blocks[block.name]
            // A Loading or Failed entry is read again even without force, so a failed block
            // retries on the next load; Loaded and Unsupported blocks are kept.
            if (existing != null && existing !is BlockState.Loading && existing !is BlockState.Failed)
                return
        }
        val settingsDevice = device ?: return
        // Captured before Loading is shown, so a cancelled read can put back what was there.
        val previous = blocks[block.name]
        put(block.name, BlockState.Loading)
        // Only a timeout reaches a second pass; any other outcome returns on the first. A second
        // timeout is recorded as Failed.
        repeat(2) { attempt ->
            try {
                when (settingsDevice) {
                    is SettingsDevice.Xiongmai -> {
                        val dvr = settingsDevice.device.session()
                        val value = dvr.read(block)
                        // A null read marks the block Unsupported, while a JSON null reply counts
                        // as a failed read with no data.
                        put(block.name, when (value) {
                            null -> BlockState.Unsupported
                            JSONValue.Null -> BlockState.Failed(
                                S.failure(DVRIPError.NoData(block.name)),
                            )
                            else -> BlockState.Loaded(value)
                        })
                    }

                    is SettingsDevice.Hikvision ->
                        readDocument(block, settingsDevice.device.readSetting(block.name))

                    is SettingsDevice.Onvif ->
                        readDocument(block, settingsDevice.device.readSetting(block.name))
                }
                return
            } catch (timeout: DVRIPError.Timeout) {
                if (attempt > 0) {
                    put(block.name, BlockState.Failed(S.failure(timeout)))
                    return
                }
                // one retry after a first timeout
            } catch (cancellation: CancellationException) {
                // A cancelled load restores the previous state instead of leaving `Loading`.
                if (previous != null) put(block.name, previous) else blocks = blocks - block.name
                throw cancellation
            } catch (error: Exception) {
                put(block.name, BlockState.Failed(S.failure(error)))
                return
            }
        }
    }

    private fun readDocument(block: XiongmaiBlock, document: XMLTree?) {
        if (document == null) {
            put(block.name, BlockState.Unsupported)
            return
        }
        // Kept for apply, which writes the edit back into this document. Without it the block
        // cannot be written.
        documents[block.name] = document
        put(block.name, BlockState.Loaded(document.json))
    }

    suspend fun loadAll(list: List<XiongmaiBlock>) {
        // Sequential; blocks already loaded or unsupported are skipped.
        for (block in list) load(block)
    }

    /** The value at `path` in the block's current value. */
    fun binding(name: String, path: List<JSONPathComponent>): JSONValue? = value(name)?.get(path)

    fun set(name: String, path: List<JSONPathComponent>, value: JSONValue?) {
        // Ignored until the block has a loaded or edited value to change.
        val current = value(name) ?: return
        stage(name, current.setting(path, value))
    }

    /** Stages a whole block, clearing the edit when it matches what was loaded. */
    fun stage(name: String, value: JSONValue) {
        // Staging a value equal to the loaded one removes the edit, so isDirty turns false. With
        // no loaded value any staged value is kept as an edit.
        edits = if (value == loaded(name)) edits - name else edits + (name to value)
        // Editing again withdraws the previous outcome.
        outcomes = outcomes - name
    }

    /** Whether a block has unsaved edits. */
    fun isDirty(name: String): Boolean = edits.containsKey(name)

    /** Clears all outcomes. */
    fun dismissOutcomes() {
        outcomes = emptyMap()
    }

    /** The block's unsaved edit, as the list of components that differ from the loaded value. */
    fun changes(name: String): List<JSONValue.Change> {
        // Empty when the block isn't loaded or has no edit.
        val old = loaded(name) ?: return emptyList()
        val new = edits[name] ?: return emptyList()
        return JSONValue.diff(old, new)
    }

    /** Forgets a block's edit without touching the device. */
    fun revert(name: String) {
        edits = edits - name
        outcomes = outcomes - name
    }

    /** The block's unsaved edit, written back as a whole block. */
    suspend fun apply(block: XiongmaiBlock) {
        val settingsDevice = device ?: return
        // Returns without an outcome when there is no loaded value or no edit to write.
        val old = loaded(block.name) ?: return
        val new = edits[block.name] ?: return
        val folder = ConfigSnapshot.backupFolder(block.name)
        try {
            // The loaded value is backed up before anything is written; if the backup throws,
            // nothing is written and the block gets a Failed outcome.
            store.backups.save(deviceID, folder, old, nowSeconds().toLong())
            when (settingsDevice) {
                is SettingsDevice.Xiongmai -> {
                    val dvr = settingsDevice.device.session()
                    val result = dvr.write(block, old, new)
                    // The edit is cleared before the reread so value() shows what the device now
                    // holds rather than the stale edit.
                    edits = edits - block.name
                    // Computed from the written values, not the reread, so it holds even if the
                    // reread fails.
                    moved(block.name, old, new)?.let { movedTo = it }
                    // Forced because the block is already Loaded and would otherwise be skipped.
                    load(block, force = true)
                    // Set after the reload, because load does not touch outcomes. A failed reread
                    // still reports Saved and shows only in the block state.
                    outcomes = outcomes + (block.name to
                        if (result == DVRIPClient.SetResult.RebootRequired) Outcome.RebootRequired else Outcome.Saved)
                }

                is SettingsDevice.Hikvision -> {
                    // When elements are written apart a failed write may have saved part
                    // of the block, so it is reread before the failure is reported.
                    val document = documents[block.name] ?: return
                    try {
                        val rebooting = settingsDevice.device.writeSetting(block.name, document, new)
                        edits = edits - block.name
                        moved(block.name, old, new)?.let { movedTo = it }
                        load(block, force = true)
                        outcomes = outcomes + (block.name to
                            if (rebooting) Outcome.RebootRequired else Outcome.Saved)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (error: Exception) {
                        // The edit stays staged and the outer catch records the failure after this
                        // reread.
                        if (document.elementsAreWrittenApart)
                            load(block, force = true)
                        throw error
                    }
                }

                is SettingsDevice.Onvif -> {
                    // Without the document read for this block there is nothing to write into; the
                    // edit stays and no outcome is recorded.
                    val document = documents[block.name] ?: return
                    val rebooting = settingsDevice.device.writeSetting(block.name, document, new)
                    finishWrite(block, old, new, rebooting)
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            outcomes = outcomes + (
                block.name to Outcome.Failed(S.failure(error))
            )
        }
    }

    /** Clears the edit, rereads the block and reports what the device didn't take. */
    private suspend fun finishWrite(block: XiongmaiBlock, old: JSONValue, new: JSONValue, rebooting: Boolean) {
        edits = edits - block.name
        moved(block.name, old, new)?.let { movedTo = it }
        load(block, force = true)
        // With no reread value the mismatch is empty and the write counts as accepted.
        val mismatch = loaded(block.name)?.let { JSONValue.notApplied(old, new, it) } ?: emptyList()
        outcomes = outcomes + (block.name to when {
            // A mismatch is reported ahead of a reboot request.
            mismatch.isNotEmpty() -> Outcome.Differs(
                mismatch.joinToString("; ") { change ->
                    val shown: (JSONValue?) -> String = { it?.let { value -> SettingsFields.display(dialect, value, change.path) } ?: "—" }
                    "${SettingsFields.pathTitle(dialect, change.path, block.name, new)}: ${shown(change.old)} → ${shown(change.new)}"
                },
            )
            rebooting -> Outcome.RebootRequired
            else -> Outcome.Saved
        })
    }

    /**
     * The address a write of `new` over `old` moves the device to, or null
     * when it doesn't move it away from the address in use.
     */
    private fun moved(block: String, old: JSONValue, new: JSONValue): Address? {
        // relative to the pending address, else the one in use
        val current = movedTo ?: origin ?: return null
        val target: Address = when (block) {
            "NetWork.NetCommon" -> {
                // A missing or unparsable host or port in the new value means no move.
                val host = new["HostIP"]?.string?.let(XiongmaiField::ipv4) ?: return null
                val port = new["TCPPort"]?.int ?: return null
                // A missing old field falls back to "" or 0, so any valid new address counts as a
                // change.
                val previous = Address(old["HostIP"]?.string?.let(XiongmaiField::ipv4) ?: "",
                        old["TCPPort"]?.int ?: 0)
                if (Address(host, port) == previous) return null
                Address(host, port)
            }
            "System/Network/interfaces" -> {
                // Compared with true so an unknown (null) addressing mode still allows the move.
                if (HikvisionAddress.isDynamic(new) == true) return null
                val host = HikvisionAddress.host(new) ?: return null
                // only a changed host is a move
                if (host == HikvisionAddress.host(old)) return null
                // keep the port
                current.copy(host = host)
            }
            "Security/adminAccesses" -> {
                val port = HikvisionAddress.httpPort(new) ?: return null
                // an unchanged port is no move
                if (port == HikvisionAddress.httpPort(old)) return null
                // Keeps the host already in effect, pending or in use.
                current.copy(port = port)
            }
            "device/NetworkInterfaces" -> {
                // a dynamic address is not followed
                if (ONVIFAddress.isDynamic(new) == true) return null
                val host = ONVIFAddress.host(new) ?: return null
                // an unchanged host is no move
                if (host == ONVIFAddress.host(old)) return null
                current.copy(host = host)
            }
            "device/NetworkProtocols" -> {
                val port = ONVIFAddress.httpPort(new) ?: return null
                // an unchanged port is no move
                if (port == ONVIFAddress.httpPort(old)) return null
                current.copy(port = port)
            }
            else -> return null
        }
        // A move back to the address in use is no move, and clears any pending one.
        if (target == origin) movedTo = null
        return target.takeIf { it != origin }
    }

    /** Updates the device record to the relocated address and reconnects there. */
    suspend fun follow() {
        val target = movedTo ?: return
        // The session at the old address is closed before the record is changed.
        stop()
        store.updateAddress(deviceID, target.host, target.port)
        // Later moves are then measured from the new address, and movedTo is cleared.
        origin = target
        movedTo = null
        // Values read from the old address no longer apply.
        blocks = emptyMap()
        edits = emptyMap()
        outcomes = emptyMap()
        documents.clear()
        // Reconnects with the device record just updated; blocks load again on demand.
        start()
    }

    /** An `Address` on the network, for following a device's management address. */
    data class Address(val host: String, val port: Int)
}
