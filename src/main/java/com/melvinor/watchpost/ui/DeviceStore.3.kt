package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.CameraDeviceFactory
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.ExchangeSnapshot
import com.melvinor.watchpost.core.HikvisionDevice
import com.melvinor.watchpost.core.ONVIFDevice
import com.melvinor.watchpost.core.SettingsDialect
import com.melvinor.watchpost.core.StreamAspect
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.XiongmaiDevice
import com.melvinor.watchpost.core.canRestart
import com.melvinor.watchpost.core.hasSettings
import com.melvinor.watchpost.core.reboot
import com.melvinor.watchpost.core.settingsDialect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.math.abs

class DeviceStore(){
    private var passwords: Map<String, String> = emptyMap()

    // Recorded exchange snapshots per device.
    private var snapshots: Map<String, List<ExchangeSnapshot>> = emptyMap()

    // Last main stream aspect per channel. Looked up before the current
    // resolution.
    private var mainAspects: Map<String, Double> = emptyMap()

    // One session per Xiongmai device.
    private val sessions: MutableMap<String, XiongmaiDevice> = mutableMapOf()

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

    /**
     * With a SupervisorJob, one failed task doesn't cancel the others on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val refreshes: MutableMap<String, Job> = mutableMapOf()
    private val archives: MutableMap<String, HikvisionDevice> = mutableMapOf()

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
        sessions.remove(id)
        // The entry is dropped from the map at once, but disconnect runs on the scope because this
        // function can't suspend.
        archives.remove(id)?.let { scope.launch { it.disconnect() } }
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
        sessions.remove(id)
        archives.remove(id)?.let { dead ->
            scope.launch { dead.disconnect() }
        }
        // Runs only after the cached session and archive have been dropped.
        refresh(id)
    }

}
