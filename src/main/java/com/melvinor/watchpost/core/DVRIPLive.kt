/*
 * Streams live video and audio from a Xiongmai device over DVRIP as RTSPMedia. monitor claims the
 * stream on a separate media connection, starts it through the client's request path, then parses
 * each packet into frames and passes them on with timestamps it generates. dvripLive connects,
 * logs in and runs monitor inside a flow. Stop is sent only after a successful Start, and the
 * connection and client are closed in finally blocks.
 */
package com.melvinor.watchpost.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Claims and starts a Xiongmai monitor stream and passes its frames to [onMedia] until the stream ends. */
suspend fun DVRIPClient.monitor(
    channel: Int,
    quality: StreamQuality,
    onMedia: suspend (RTSPMedia) -> Unit,
) {
    // Channel is sent one lower than the argument, so channel 1 becomes device channel 0. Claim,
    // Start and Stop all use these parameters.
    val parameters = mapOf<String, Any>(
        "Channel" to channel - 1,
        "CombinMode" to "NONE",
        "StreamType" to if (quality == StreamQuality.Main) "Main" else "Extra1",
        "TransMode" to "TCP",
    )
    fun command(action: String): JSONValue = JSONValue.obj(
        "Name" to "OPMonitor",
        "OPMonitor" to mapOf("Action" to action, "Parameter" to parameters),
    )

    val connection: DVRIPMediaConnection = openMediaConnection(TrafficKind.Live)
    var monitoring = false
    try {
        connection.send(DVRIPClient.MessageID.Monitor.rawValue, command("Claim"))
        val claim: DVRIPMediaConnection.Packet = connection.readPacket()
        // The reply may end with a NUL byte, so decoding stops at the first zero byte, or covers
        // the whole payload if there is none.
        val end: Int = claim.payload.indexOf(0x00).let { if (it < 0) claim.payload.size else it }
        val claimRet: Int? = JSONValue.parse(claim.payload.decodeToString(0, end))?.get("Ret")?.int
        // An unparsable reply or a missing Ret also fails here, reported with code -1.
        if (claimRet != 100) {
            throw DVRIPError.Failure(
                claimRet ?: -1,
                "OPMonitor Claim",
            )
        }
        val start: DVRIPClient.Message = request(
            DVRIPClient.MessageID.MonitorControl,
            command("Start"),
        )
        if (start.ret != 100)
            throw DVRIPError.Failure(start.ret ?: -1, "OPMonitor Start")
        // This is set only after Start succeeds, so the finally block sends Stop just for a stream
        // the device started.
        monitoring = true

        var videoTimestamp: UInt = 0u
        var audioTimestamp: UInt = 0u
        var codec = VideoCodec.H264
        var fps = 25
        val parser = XiongmaiStreamParser()
        while (true) {
            coroutineContext.ensureActive()
            val chunk: ByteArray = connection.readPacket().payload
            if (chunk.isEmpty()) break
            for (frame in parser.push(chunk)) {
                when (frame.kind) {
                    XiongmaiFrame.Kind.IFrame, XiongmaiFrame.Kind.PFrame -> {
                        val isKey = frame.kind == XiongmaiFrame.Kind.IFrame
                        // Codec and frame rate are only taken from key frames
                        if (isKey) {
                            frame.codec?.let { codec = it }
                            frame.fps?.takeIf { it > 0 }?.let { fps = it }
                        }
                        onMedia(RTSPMedia.Video(VideoAccessUnit(
                            codec, frame.nalus, videoTimestamp,
                            isKey,
                        )))
                        // Video uses a 90 kHz clock advanced by one frame period, so 25 fps gives
                        // 3600 ticks per frame. fps only takes positive values, so the division
                        // never sees zero.
                        videoTimestamp += (90_000 / fps).toUInt()
                    }
                    XiongmaiFrame.Kind.Audio -> if (frame.audioCodec == G711.xiongmaiALawCodec) {
                        onMedia(RTSPMedia.Audio(AudioPacket(
                            AudioPacket.Codec.ALaw,
                            frame.payload,
                            audioTimestamp,
                        )))
                        // Each A-law byte is one sample, so the timestamp counts samples.
                        audioTimestamp += frame.payload.size.toUInt()
                    }
                    XiongmaiFrame.Kind.Info -> Unit
                }
            }
        }
    } finally {
        // NonCancellable lets Stop and close still run after the collector has been cancelled.
        withContext(NonCancellable) {
            if (monitoring) {
                // Best effort; the media connection is closed either way
                try {
                    request(DVRIPClient.MessageID.MonitorControl, command("Stop"))
                } catch (_: Exception) {
                }
            }
            connection.close()
        }
    }
}

fun XiongmaiDevice.dvripLive(
    channel: Int,
    quality: StreamQuality,
    countStalls: Boolean,
): Flow<RTSPMedia> = ConnectionBudget.watch(
    channelFlow {
        val client = DVRIPClient(credentials.dvrip(TrafficKind.Live))
        try {
            client.connect()
            client.login()
            // With the unlimited buffer, send never suspends, so a slow collector does not hold
            // back reads from the device.
            client.monitor(channel, quality) { media -> send(media) }
        } finally {
            client.close()
        }
    }.buffer(Channel.UNLIMITED),
    credentials.host,
    start = if (credentials.cloud) 75.toDuration(DurationUnit.SECONDS) else null,
    countsForDevice = countStalls,
)
