package com.melvinor.watchpost.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * `CameraDevice` & co. for Hikvision hardware, talking ISAPI either directly or relayed through a
 * Hik-Connect account ([HikConnectAccount]).
 *
 * Recorders list their channels from `System/Video/inputs` and `ContentMgmt/InputProxy`;
 * standalone cameras expose a single channel.
 */
class HikvisionDevice internal constructor(val credentials: DeviceCredentials) :
    Isolated(), CameraDevice, AlarmSource, ArchiveSource, RTSPStreaming {
    /** Set for cloud-relayed devices; null for local ones. */
    internal var account: HikConnectAccount? = null
        private set
    private var client: ISAPIClient? = null

    internal var info: DeviceInfo? = null
    internal var archiveOffset: Int? = null
    internal var archiveKey: String? = null
    internal var archiveKeyRead = false

    /** Gate for serialized archive access. */
    val archiveGate = SerialGate()

    override val exportsOriginalFiles: Boolean get() = false

    /**
     * Cloud devices carry the serial in the host field, with port 0 and empty login, because every
     * ISAPI call goes through the account instead.
     */
    constructor(account: HikConnectAccount, serial: String) : this(
        DeviceCredentials(serial, 0, user = "", password = "", cloud = true),
    ) {
        this.account = account
    }

    suspend fun isapi(): ISAPIClient = isolated {
        // The client is created lazily and reused. disconnect clears it, so the next call builds a
        // fresh one.
        client ?: run {
            val account = account
            val created = if (account != null) {
                // For relayed devices, host holds the serial passed to the constructor.
                val serial = credentials.host
                ISAPIClient(serial) { method, path, body -> account.isapi(serial, method, path, body) }
            } else {
                ISAPIClient(credentials.host, credentials.port, credentials.user, credentials.password)
            }
            client = created
            created
        }
    }

    // region CameraDevice

    override val vendor = Vendor.Hikvision

    override suspend fun connect(): DeviceInfo = isolated {
        val device = deviceInfo(isapi().get("/ISAPI/System/deviceInfo"))
        info = device
        device
    }

    override suspend fun channels(): List<ChannelInfo> = isolated {
        // Reuses the cached device info and only connects when none is stored yet.
        val kind = info?.kind ?: connect().kind
        val client = isapi()
        if (kind != DeviceInfo.Kind.Recorder) {
            // Standalone camera: fixed single channel, name from streaming/channels/101.
            val stream = optional { client.get("/ISAPI/Streaming/channels/101") }
            listOf(cameraChannel(stream, info?.name))
        } else {
            // Analog inputs and the status pass are best-effort: a missing status just leaves
            // channels with an unknown state.
            val inputs = optional { client.get("/ISAPI/System/Video/inputs/channels") }
            // Unlike the other two requests, this one is required: a failure here fails the whole
            // channel listing.
            val proxies = client.get("/ISAPI/ContentMgmt/InputProxy/channels")
            val status = optional { client.get("/ISAPI/ContentMgmt/InputProxy/channels/status") }
            recorderChannels(inputs, proxies, status)
        }
    }

    override suspend fun disconnect() {
        // NonCancellable makes sure the client is closed and cleared even when the caller is being
        // cancelled.
        withContext(NonCancellable + isolation) {
            client?.close()
            client = null
        }
    }

    override fun streamURL(channel: Int, quality: StreamQuality): String {
        // Track number is channel × 100 plus 1 for main or 2 for sub, so channel 3 gives 301
        // (main) or 302 (sub).
        val track = channel * 100 + if (quality == StreamQuality.Main) 1 else 2
        return "rtsp://" +
            RTSPURL.percentEncoded(credentials.user) + ":" + RTSPURL.percentEncoded(credentials.password) +
            "@" + credentials.host + ":" + credentials.rtspPort + "/Streaming/Channels/" + track
    }

    // endregion

    // region cloud stream key

    /**
     * The device's `verificationCode` from `/ISAPI/System/Network/EZVIZ`, used as the stream
     * encryption key. Null unless `streamEncrypteEnabled` is true and a non-empty code is set.
     */
    suspend fun streamKey(): String? {
        val tree = optional { isapi().get("/ISAPI/System/Network/EZVIZ") } ?: return null
        // Only the exact text "true" enables the key; any other value or a missing field yields
        // null.
        if (tree.text("streamEncrypteEnabled") != "true") return null
        return tree.text("verificationCode")?.takeIf { it.isNotEmpty() }
    }

    // endregion

    // region recordings

    override suspend fun deviceUTCOffset(): Int = utcOffset()

    override suspend fun dateFormat(): DeviceDateFormat = DeviceDateFormat()

    /** The device's reported local-time offset from UTC, probed once and cached. */
    internal suspend fun utcOffset(): Int = isolated {
        // The cached offset is returned first. Otherwise, if localTime is missing or yields no
        // offset, the platform clock's offset is used and cached.
        archiveOffset?.let { return@isolated it }
        val offset = isapi().get("/ISAPI/System/time")
            .text("localTime")?.let { HikvisionTime.utcOffset(it) } ?: PlatformClock.utcOffset()
        archiveOffset = offset
        offset
    }

    override suspend fun recordings(channel: Int, from: Double, to: Double): List<ArchiveFile> =
        hikvisionRecordings(channel, from, to)

    override suspend fun recordDays(channel: Int, year: Int, month: Int): Set<Int> {
        val client = isapi()
        return recordDays(
            client.post(
                "/ISAPI/ContentMgmt/record/tracks/${archiveTrack(channel)}/dailyDistribution",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<trackDailyParam><year>$year</year><monthOfYear>$month</monthOfYear></trackDailyParam>",
            ),
        )
    }

    override suspend fun storage(): StorageState = storage(isapi().get("/ISAPI/ContentMgmt/Storage"))

    override fun fetch(file: ArchiveFile): Flow<XiongmaiFrame> = hikvisionFetch(file)

    override fun exportFrames(file: ArchiveFile): Flow<XiongmaiFrame> = hikvisionExportFrames(file)

    override suspend fun exportFiles(channel: Int, from: Double, to: Double): List<ArchiveFile> =
        hikvisionExportFiles(channel, from, to)

    /** [streamKey] read once per device and remembered (including a negative result). */
    internal suspend fun recordingKey(): String? {
        // The probe runs outside the isolated blocks, so two first callers can both call
        // streamKey; each stores its result and sets the flag. A null result is cached too, so it
        // is never retried.
        if (!isolated { archiveKeyRead }) {
            streamKey().also { result -> isolated { archiveKey = result; archiveKeyRead = true } }
        }
        return isolated { archiveKey }
    }

    // endregion

    // region AlarmSource

    override fun alarms(): Flow<AlarmFeed> = hikvisionAlarms(credentials)

    // endregion

    companion object {
        // A deviceType starting with "IP" is a camera, anything else a recorder.
        internal fun deviceInfo(tree: XMLTree): DeviceInfo {
            // A missing deviceType becomes an empty string and is classified as a recorder.
            val type = tree.text("deviceType") ?: ""
            return DeviceInfo(
                kind = if (type.startsWith("IP")) DeviceInfo.Kind.Camera else DeviceInfo.Kind.Recorder,
                model = tree.text("model") ?: "",
                serial = tree.text("serialNumber") ?: "",
                firmware = listOfNotNull(tree.text("firmwareVersion"), tree.text("firmwareReleasedDate")).joinToString(" "),
                name = tree.text("deviceName"),
            )
        }

        /** The single channel of standalone (non-recorder) Hikvision hardware. */
        internal fun cameraChannel(stream: XMLTree?, deviceName: String?): ChannelInfo {
            // The name falls back from channelName to the device name, then to "CH01". An empty
            // channelName counts as missing.
            val name = stream?.text("channelName")?.takeIf { it.isNotEmpty() } ?: deviceName ?: "CH01"
            val video = stream?.child("Video")
            val width = video?.text("videoResolutionWidth")
            val height = video?.text("videoResolutionHeight")
            // The resolution is only reported when both width and height are present.
            return ChannelInfo(
                number = 1,
                name = name,
                status = ChannelInfo.Status.Online, // this IS the device answering
                resolution = if (width != null && height != null) "${width}×$height" else null,
            )
        }

        /**
         * Channel list for Hikvision recorders: analog inputs, then IP proxy channels not already
         * listed, with the status pass's "online" answer deciding their state.
         */
        internal fun recorderChannels(
            inputs: XMLTree?,
            proxies: XMLTree,
            status: XMLTree?,
        ): List<ChannelInfo> {
            val channels = mutableListOf<ChannelInfo>()
            for (node in inputs?.children("VideoInputChannel").orEmpty()) {
                val id = node.text("id")?.toIntOrNull() ?: continue
                // Only an explicit "false" disables the input; a missing field counts as enabled.
                val disabled = node.text("videoInputEnabled") == "false"
                channels += ChannelInfo(
                    number = id,
                    name = node.text("name") ?: "CH${id.padded(2)}",
                    status = if (disabled) ChannelInfo.Status.NotConfigured else ChannelInfo.Status.Online,
                )
            }
            val up = mutableMapOf<Int, Boolean>()
            for (node in status?.children("InputProxyChannelStatus").orEmpty()) {
                val id = node.text("id")?.toIntOrNull() ?: continue
                up[id] = node.text("online") == "true"
            }
            for (node in proxies.children("InputProxyChannel")) {
                val id = node.text("id")?.toIntOrNull() ?: continue
                // An analog input with the same id takes precedence over the proxy entry.
                if (channels.any { it.number == id }) continue
                val address = node.child("sourceInputPortDescriptor")?.text("ipAddress")?.takeIf { it.isNotEmpty() }
                channels += ChannelInfo(
                    number = id,
                    name = node.text("name") ?: "CH${id.padded(2)}",
                    status = when (up[id]) {
                        true -> ChannelInfo.Status.Online
                        false -> ChannelInfo.Status.Offline
                        null -> ChannelInfo.Status.Unknown
                    },
                    sourceHost = address,
                )
            }
            // Analog and proxy ids can interleave, so the merged list is sorted by channel number.
            return channels.sortedBy { it.number }
        }
    }
}
