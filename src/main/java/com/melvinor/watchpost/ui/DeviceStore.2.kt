package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.AddressCheck
import com.melvinor.watchpost.core.AlarmSource
import com.melvinor.watchpost.core.ArchiveSource
import com.melvinor.watchpost.core.CameraDeviceFactory
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceCredentials
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.DeviceRegistry
import com.melvinor.watchpost.core.EventRecord
import com.melvinor.watchpost.core.HTTPCameraDevice
import com.melvinor.watchpost.core.HikvisionDevice
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.ONVIFDevice
import com.melvinor.watchpost.core.PTZAxes
import com.melvinor.watchpost.core.PTZControllable
import com.melvinor.watchpost.core.RTSPError
import com.melvinor.watchpost.core.RTSPStreaming
import com.melvinor.watchpost.core.SiteRouting
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.core.XiongmaiDevice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class DeviceStore {
    private var breakRTSP: Boolean = false
    private var transportOverride: LiveTransport? = null
    private var passwords: Map<String, String> = emptyMap()
    private val sessions = mutableMapOf<String, XiongmaiDevice>()
    private val httpCameras = mutableMapOf<String, HTTPCameraDevice>()
    private val scope: CoroutineScope = MainScope()
    private val archives = mutableMapOf<String, HikvisionDevice>()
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

    class ControlledCamera(val device: PTZControllable, val owned: Boolean)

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
        val m3u8 = httpCamera(d)?.let { LiveSource.Feed(it, ref.channel, quality) }
        /**
         * Null only when no transport gave a source; one usable source is enough.
         */
        if (rtspURL == null && dvrip == null && m3u8 == null) return null
        val status = channel(ref)?.status
        /**
         * A channel with no status, or no channel record, counts as online; only Offline and
         * NotConfigured block it.
         */
        val online = status != ChannelInfo.Status.Offline && status != ChannelInfo.Status.NotConfigured
        return LiveSource(rtspURL, dvrip, m3u8, online, streamKeys[d.id], hasNoPassword(d))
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
        val d = device(id) ?: return PTZAxes.none
        // Stored axes are ignored when the vendor or a locked storage forbids control.
        return if (canSetCameraControl(d)) d.ptzAxes else PTZAxes.none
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
            Vendor.Xiongmai -> xiongmai(d)?.let { ControlledCamera(it as PTZControllable, false) }
            Vendor.Hikvision -> null
            Vendor.Onvif -> ControlledCamera(ONVIFDevice(credentials(d)) as PTZControllable, true)
            // Listing every vendor keeps the when exhaustive, so a new vendor has to be decided
            // here.
            Vendor.Dahua, Vendor.HttpCamera, Vendor.HikConnect, Vendor.Generic -> null
        }
    }
}
