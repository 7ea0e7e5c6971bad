package com.melvinor.watchpost.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * An ONVIF Profile S device reached over one [ONVIFClient]. Each video source is a channel,
 * numbered from 1 in the order the Media service's `GetProfiles` first names it; its main stream
 * is the largest playable profile of that source and its sub stream the smallest. Session and
 * cached fields are touched only inside `isolated` blocks.
 */
class ONVIFDevice(val credentials: DeviceCredentials) : Isolated(), CameraDevice, PTZControllable {

    override val vendor: Vendor = Vendor.Onvif
    private var client: ONVIFClient? = null
    private var channelList: List<ChannelInfo>? = null

    /** Service addresses by [ONVIFService.rawValue], in the form [reachable] gives; empty until discovered. */
    internal var serviceAddresses: Map<String, String> = emptyMap()
    /** The PTZ service address, once found. */
    internal var ptzService: String? = null
    /** The Imaging service address, once found. */
    internal var imagingService: String? = null
    /** The video source token of each channel. */
    internal var sourceTokens: Map<Int, String> = emptyMap()
    /** The token of a profile with a PTZ configuration, for each channel that has one. */
    internal var ptzTokens: Map<Int, String> = emptyMap()
    /** Channels with a continuous pan/tilt/zoom move running. */
    internal val ptzMoving = mutableSetOf<Int>()
    /** Channels with a continuous focus move running. */
    internal val focusMoving = mutableSetOf<Int>()

    /** The connected client, created on first use and reused until [disconnect]. */
    internal suspend fun onvif(): ONVIFClient = isolated {
        client ?: ONVIFClient(credentials.host, credentials.port, credentials.user, credentials.password)
            .also { client = it }
    }

    override suspend fun connect(): DeviceInfo = isolated {
        val client = onvif()
        val answer = client.call(
            client.deviceService, "http://www.onvif.org/ver10/device/wsdl", "GetDeviceInformation",
            "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>",
        )
        // Several video sources make a recorder; a device whose profiles can't be read counts
        // as a camera.
        val sources = optional { channels() }?.size ?: 1
        DeviceInfo(
            kind = if (sources > 1) DeviceInfo.Kind.Recorder else DeviceInfo.Kind.Camera,
            model = answer.text("Model").orEmpty(),
            serial = answer.text("SerialNumber").orEmpty(),
            firmware = answer.text("FirmwareVersion").orEmpty(),
            brand = answer.text("Manufacturer")?.takeIf { it.isNotEmpty() },
        )
    }

    /** The channels, read once per device object; fills [sourceTokens] and [ptzTokens]. */
    override suspend fun channels(): List<ChannelInfo> = isolated {
        channelList?.let { return@isolated it }
        val client = onvif()
        val media = serviceAddress(ONVIFService.Media) ?: throw ONVIFError.NoProfiles()
        val namespace = ONVIFService.Media.namespace
        val answer = client.call(media, namespace, "GetProfiles", "<GetProfiles xmlns=\"$namespace\"/>")
        val profiles = ONVIFDevice.profiles(answer)
        if (profiles.isEmpty()) throw ONVIFError.NoProfiles()
        val sources = mutableMapOf<Int, String>()
        val ptz = mutableMapOf<Int, String>()
        val list = profiles.map { it.sourceToken }.distinct().mapIndexed { i, source ->
            val number = i + 1
            val own = profiles.filter { it.sourceToken == source }
            // Only H.264/H.265 profiles are played; a source with none falls back to all of them.
            val playable = own.filter { it.isPlayable }.ifEmpty { own }
            val main = playable.maxBy { it.pixels }
            val sub = playable.minBy { it.pixels }.takeIf { it !== main }
            sources[number] = source
            (if (main.ptz) main else own.firstOrNull { it.ptz })?.let { ptz[number] = it.token }
            val streams = mutableMapOf<StreamQuality, String>()
            streamURI(client, media, main)?.let { streams[StreamQuality.Main] = it }
            sub?.let { streamURI(client, media, it) }?.let { streams[StreamQuality.Sub] = it }
            ChannelInfo(
                number = number,
                name = main.sourceName.ifEmpty { source },
                status = ChannelInfo.Status.Online,
                resolution = if (main.width > 0 && main.height > 0) ONVIFResolution(main.width, main.height).title else null,
                streams = streams,
            )
        }
        sourceTokens = sources
        ptzTokens = ptz
        channelList = list
        list
    }

    /** The RTSP address of [profile], with the login filled in; null when the device gives none. */
    private suspend fun streamURI(client: ONVIFClient, media: String, profile: ONVIFProfile): String? {
        val namespace = ONVIFService.Media.namespace
        val body = "<GetStreamUri xmlns=\"$namespace\">" +
            "<StreamSetup xmlns:tt=\"http://www.onvif.org/ver10/schema\">" +
            "<tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport>" +
            "</StreamSetup>" +
            "<ProfileToken>${ONVIFClient.escaped(profile.token)}</ProfileToken></GetStreamUri>"
        val answer = optional { client.call(media, namespace, "GetStreamUri", body) } ?: return null
        val uri = answer.child("MediaUri")?.text("Uri")?.takeIf { it.isNotEmpty() } ?: return null
        return ONVIFDevice.withCredentials(uri, credentials.user, credentials.password)
    }

    override suspend fun disconnect() {
        // NonCancellable lets the close finish even when the calling coroutine is already
        // cancelled.
        withContext(NonCancellable + isolation) {
            client?.close()
            client = null
        }
    }

    override suspend fun ptzMove(channel: Int, motion: PTZMotion) {
        movePTZ(channel, motion)
    }

    override suspend fun ptzStop(channel: Int) {
        stopPTZ(channel)
    }

    companion object {
        /**
         * An advertised service address (an `XAddr`) in the form this app reaches it: its path
         * at the [host] and [port] the device is reached at. Null when it is no `http://`
         * address (an empty one included).
         */
        fun reachable(address: String, host: String, port: Int): String? {
            val advertised = HTTPAddress.of(address.trim()) ?: return null
            return HTTPAddress(host, port, advertised.path.ifEmpty { "/" }).toString()
        }

        /** The video profiles of a Media `GetProfiles` answer; profiles without a video source are left out. */
        internal fun profiles(answer: XMLTree): List<ONVIFProfile> =
            answer.children("Profiles").mapNotNull { profile ->
                val token = profile.attributes["token"]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val source = profile.child("VideoSourceConfiguration") ?: return@mapNotNull null
                val sourceToken = source.text("SourceToken")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val encoder = profile.child("VideoEncoderConfiguration")
                val resolution = encoder?.child("Resolution")
                ONVIFProfile(
                    token = token,
                    name = profile.text("Name").orEmpty(),
                    sourceToken = sourceToken,
                    sourceName = source.text("Name").orEmpty(),
                    encoding = encoder?.text("Encoding").orEmpty(),
                    width = resolution?.text("Width")?.toIntOrNull() ?: 0,
                    height = resolution?.text("Height")?.toIntOrNull() ?: 0,
                    ptz = profile.child("PTZConfiguration") != null,
                )
            }

        /** [uri] with `user:password@` (percent-encoded) as its userinfo; as is without a user. */
        internal fun withCredentials(uri: String, user: String, password: String): String {
            if (user.isEmpty()) return uri
            val start = uri.indexOf("://").takeIf { it >= 0 }?.plus(3) ?: return uri
            val end = uri.indexOfAny(charArrayOf('/', '?', '#'), start).let { if (it < 0) uri.length else it }
            val hostPort = uri.substring(start, end).substringAfterLast('@')
            return uri.substring(0, start) +
                RTSPURL.percentEncoded(user) + ":" + RTSPURL.percentEncoded(password) + "@" +
                hostPort + uri.substring(end)
        }
    }
}
