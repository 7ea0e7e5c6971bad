package com.melvinor.watchpost.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A plain HTTP camera (MJPEG video, WAV sound) as a [CameraDevice]: one channel, no session to
 * hold. Every request goes through a [HTTPCameraClient] built from [credentials] and their
 * [HTTPCameraSetup]; a setup without a video path fails with [HTTPCameraError.NoVideoPath].
 */
class HTTPCameraDevice(val credentials: DeviceCredentials) : CameraDevice, SoundStreaming {

    override val vendor: Vendor = Vendor.HttpCamera

    /** The identity read by the last [connect], null before it or when the camera has none. */
    @Volatile
    private var identity: DeviceInfo? = null

    /** The credentials' setup, else the one the last [connect] found; null while none is known. */
    @Volatile
    var setup: HTTPCameraSetup? = credentials.httpCamera
        private set

    private fun client(): HTTPCameraClient =
        HTTPCameraClient(credentials, setup ?: HTTPCameraSetup())

    /**
     * Reads the profile's info page when there is one; otherwise the camera is only known by the
     * profile's brand. Without a setup, the first profile whose info page identifies the camera is
     * taken.
     */
    override suspend fun connect(): DeviceInfo {
        var found: DeviceInfo? = null
        if (setup == null) setup = HTTPCameraProfile.all.map { HTTPCameraSetup(profile = it.id) }.firstOrNull {
            found = try { HTTPCameraClient(credentials, it).identity() } catch (e: HTTPCameraError) { null }
            found != null
        }
        val client = client()
        // The page that identified the camera is not read a second time.
        val info = found ?: client.identity()
        identity = info
        return info ?: DeviceInfo(
            kind = DeviceInfo.Kind.Camera,
            model = "",
            serial = "",
            firmware = "",
            brand = client.profile?.brand,
        )
    }

    /** Nothing is held between requests, so there is nothing to close. */
    override suspend fun disconnect() {}

    /** A lone camera: channel 1. */
    override suspend fun channels(): List<ChannelInfo> =
        listOf(ChannelInfo(number = 1, name = identity?.name ?: "", status = ChannelInfo.Status.Unknown))

    /** The MJPEG stream; the camera has a single stream, whatever [channel] and [quality] ask. */
    override fun live(channel: Int, quality: StreamQuality, countStalls: Boolean): Flow<RTSPMedia> {
        val client = try { client() } catch (e: HTTPCameraError) { return flow { throw e } }
        return client.live(countStalls)
    }

    /** The WAV sound stream; without an audio path the flow fails with [HTTPCameraError.NoPath]. */
    override fun sound(channel: Int, countStalls: Boolean): Flow<RTSPMedia> {
        val client = try { client() } catch (e: HTTPCameraError) { return flow { throw e } }
        return client.sound(countStalls)
    }
}
