/*
 * Adapts a network video device reached through a DVRIP client to the camera, PTZ, alarm, archive,
 * live and RTSP interfaces. One client is held and reused by session(), which connect, channels,
 * time-zone and archive queries all go through, and disconnect closes and clears it. connect
 * caches the system info that channels() later reads, and the device time-zone minutes are read
 * once and then reused for recording searches. Fetching, export, storage, live media, PTZ and
 * alarms are handed to helper functions.
 */
package com.melvinor.watchpost.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class XiongmaiDevice(val credentials: DeviceCredentials) : Isolated(), CameraDevice, PTZControllable, AlarmSource, ArchiveSource, LiveStreaming, RTSPStreaming {

    override val vendor: Vendor = Vendor.Xiongmai
    private var client: DVRIPClient? = null
    internal var systemInfo: JSONValue? = null
    private var timeMin: Int? = null

    override val exportsOriginalFiles: Boolean
        get() = true

    @Volatile
    var capabilities: XiongmaiCapabilities? = null
        private set

    val mediaGate = SerialGate()
    internal val ptzRunning = mutableMapOf<Int, MutableSet<String>>()

    // Reuses the connected client, otherwise opens and logs in a new one.
    suspend fun session(): DVRIPClient = isolated {
        val active = client
        if (active != null) {
            if (active.isConnected()) return@isolated active
        }
        // A client that is no longer connected is closed and dropped before a new one is opened.
        client?.close()
        client = null
        val fresh = DVRIPClient(credentials.dvrip())
        fresh.connect()
        // If login throws, the new connection is closed and the error rethrown, so the client
        // field stays null and no half-open connection is kept.
        try {
            fresh.login()
        } catch (e: Throwable) {
            fresh.close()
            throw e
        }
        client = fresh
        fresh
    }

    override suspend fun connect(): DeviceInfo = isolated {
        val session = session()
        val info = session.systemInfo()
        val sys = info["SystemInfo"] ?: JSONValue.Null
        systemInfo = sys
        // Capabilities are still built when the SystemFunction read fails, with a null ability
        // value.
        val fn = optional { session.readAbility("SystemFunction") }
        capabilities = XiongmaiCapabilities(fn, session.loginInfo)
        // Any digital channel count above zero makes the device report itself as a recorder rather
        // than a camera.
        val dig = sys["DigChannel"]?.int ?: 0
        DeviceInfo(
            kind = if (dig > 0) DeviceInfo.Kind.Recorder else DeviceInfo.Kind.Camera,
            model = sys["HardWare"]?.string ?: "",
            serial = sys["SerialNo"]?.string ?: "",
            firmware = sys["SoftWareVersion"]?.string ?: ""
        )
    }

    override suspend fun channels(): List<ChannelInfo> = isolated {
        val session = session()
        // System info cached by connect is reused; if channels() runs first, it is read here and
        // cached.
        var sys = systemInfo
        if (sys == null) {
            sys = session.systemInfo()["SystemInfo"]
            systemInfo = sys
        }
        sys = sys ?: JSONValue.Null
        val analog = sys["VideoInChannel"]?.int ?: 0
        val digital = sys["DigChannel"]?.int ?: 0
        // With 4 analog and 2 digital inputs there are 6 channels; when both counts are 0 or
        // missing, one channel is still listed.
        val total = maxOf(analog + digital, 1)
        val titles = optional { session.channelTitles() } ?: emptyList()
        val statuses = if (digital > 0) {
            optional { session.readConfig("NetWork.ChnStatus") }?.array ?: emptyList()
        } else emptyList()
        val remotes = if (digital > 0) {
            optional { session.readConfig("NetWork.RemoteDeviceV3") }?.array ?: emptyList()
        } else emptyList()
        val sources = remotes.map { RemoteChannel.sourceHost(it) }
        (0 until total).map { i ->
            val index = i + 1
            val given = titles.getOrNull(i) ?: ""
            // An empty or missing title falls back to a name built from the one-based channel
            // number.
            val title = if (given.isNotEmpty()) given else "CH${(index).padded(2)}"
            if (i < analog) {
                ChannelInfo(number = index, name = title, status = ChannelInfo.Status.Online)
            } else {
                // Digital channels follow the analog ones, so with 4 analog inputs, i = 5 gives s
                // = 1, the second entry in both the status and remote-device lists.
                val s = i - analog
                val status = statuses.getOrNull(s)
                val state = status?.get("Status")?.string
                val st = when (state) {
                    "Connected" -> ChannelInfo.Status.Online
                    "Offline" -> ChannelInfo.Status.Offline
                    "NoConfig" -> ChannelInfo.Status.NotConfigured
                    // When there are no inputs at all, the single forced channel lands here with
                    // no status and is treated as online.
                    null -> if (digital > 0) ChannelInfo.Status.Unknown else ChannelInfo.Status.Online
                    else -> ChannelInfo.Status.Unknown
                }
                val resolution = status?.get("CurRes")?.string
                // A reported resolution of "Unknown" or an empty string becomes null.
                val cleaned = if (resolution != null && resolution != "Unknown" && resolution.isNotEmpty()) resolution else null
                ChannelInfo(
                    number = index,
                    name = title,
                    status = st,
                    resolution = cleaned,
                    sourceHost = sources.getOrNull(s)
                )
            }
        }
    }

    override suspend fun disconnect() {
        // The close runs under NonCancellable so the connection is released even when the caller
        // is being cancelled.
        withContext(NonCancellable + isolation) {
            client?.close()
            client = null
        }
    }

    override suspend fun deviceUTCOffset(): Int =
        DeviceTimeZone.offsetSeconds(deviceTimeMin())

    override suspend fun dateFormat(): DeviceDateFormat {
        val config = optional { session().readConfig("General.Location") }
        return DeviceDateFormat(config)
    }

    suspend fun deviceTimeMin(): Int = isolated {
        // After the first read the value is served from the cache, including a 0 stored when the
        // config lacks timeMin.
        timeMin?.let { return@isolated it }
        val config = session().readConfig("System.TimeZone")
        val m = config?.get("timeMin")?.int ?: 0
        timeMin = m
        m
    }

    override suspend fun recordings(channel: Int, from: Double, to: Double): List<ArchiveFile> {
        val offset = deviceTimeMin()
        val session = session()
        // Fractional seconds are truncated, and both bounds are converted to device-local time
        // strings using the cached offset.
        val start = DeviceTimeZone.string(from.toLong(), offset)
        val end = DeviceTimeZone.string(to.toLong(), offset)
        return session.findFiles(channel, start, end, timeMin = offset)
    }

    override suspend fun recordDays(channel: Int, year: Int, month: Int): Set<Int> =
        recordDays(channel, year, month, null)

    suspend fun recordDays(channel: Int, year: Int, month: Int, kind: RecordKind?): Set<Int> {
        val session = session()
        return session.recordDays(channel, year, month, kind)
    }

    override fun fetch(file: ArchiveFile): Flow<XiongmaiFrame> =
        xiongmaiFetch(file, false)

    override fun exportFrames(file: ArchiveFile): Flow<XiongmaiFrame> =
        xiongmaiFetch(file, true)

    override suspend fun storage(): StorageState = xiongmaiStorage()

    override suspend fun exportFiles(channel: Int, from: Double, to: Double): List<ArchiveFile> =
        recordings(channel, from, to).filter { it.end > from && it.begin < to }

    override fun streamURL(channel: Int, quality: StreamQuality): String {
        val user = RTSPURL.percentEncoded(credentials.user)
        val pass = RTSPURL.percentEncoded(credentials.password)
        // Main quality selects stream 0, and every other quality selects stream 1.
        val sub = if (quality == StreamQuality.Main) 0 else 1
        // Percent-encoding keeps characters in the user name or password from breaking the URL.
        return "rtsp://${credentials.host}:${credentials.rtspPort}/user=$user&password=$pass&channel=$channel&stream=$sub.sdp?real_stream"
    }

    override fun live(channel: Int, quality: StreamQuality, countStalls: Boolean): Flow<RTSPMedia> =
        dvripLive(channel, quality, countStalls)

    override suspend fun ptzMove(channel: Int, motion: PTZMotion) {
        movePTZ(channel, motion)
    }

    override suspend fun ptzStop(channel: Int) {
        stopPTZ(channel)
    }

    override fun alarms(): Flow<AlarmFeed> = xiongmaiAlarms(credentials)

    companion object
}
