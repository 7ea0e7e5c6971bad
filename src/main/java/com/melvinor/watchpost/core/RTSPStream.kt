/*
 * Opens an RTSP session over TCP, negotiates video and audio tracks, and returns their media as a
 * Flow. The stream is built by the companion's of(). start() opens an RTSPConnection and runs
 * negotiate(), which sends DESCRIBE, SETUP through Setup, and PLAY. negotiate() then launches a
 * reader task and a keepalive task in the isolated scope. The reader sends video payloads through
 * RTPDepacketizer and audio payloads through audioPacket() into a bounded channel. Once collection
 * of the returned flow ends, stop() cancels both tasks, sends TEARDOWN and clears the connection,
 * so stop() is the single cleanup path for conn, target and the tasks.
 */
package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** RTSP over interleaved RTP/TCP with optional Hikvision stream decryption. */

class RTSPStream private constructor(
    val url: RTSPURL,
    private val user: String,
    private val password: String,
    private val countStalls: Boolean,
    internal val cipher: HikvisionStreamCipher?,
    private val answerTimeout: Duration,
    private val traffic: TrafficKind,
) : Isolated() {
    /**
     * Snapshot of a negotiation: codec is null when video was not requested, and audio is null
     * when no audio track was set up.
     */
    class Info(val codec: VideoCodec?, val sdp: String, val audio: AudioPacket.Codec?)

    /**
     * Published by negotiate() before PLAY is sent.
     */
    @Volatile
    var info: Info? = null
        private set

    /**
     * Set by start() and cleared by stop() before teardown, so a second stop() leaves the
     * connection alone.
     */
    private var conn: RTSPConnection? = null
    private var keepAliveTask: Job? = null
    private var readerTask: Job? = null

    /**
     * Filled from the first video payload that HikvisionRecordingAnchor.parse accepts; after that
     * the reader stops parsing, and stop() does not reset it.
     */
    @Volatile
    internal var recordingAnchor: HikvisionRecordingAnchor? = null
        private set
    /**
     * URI used for TEARDOWN; stop() falls back to the plain URL when negotiation never set it.
     */
    private var target: String? = null
    private var playHeaders: List<Pair<String, String>> = emptyList()

    @Volatile
    var playAnswer: Map<String, String> = emptyMap()
        private set

    /**
     * By default play carries a Range header asking the server to play from normal play time 0.
     */
    suspend fun start(
        video: Boolean = true,
        audio: Boolean = true,
        play: List<Pair<String, String>> = listOf("Range" to "npt=0.000-"),
    ): Flow<RTSPMedia> = isolated {
        playHeaders = play
        val connection = RTSPConnection(url, user, password, traffic)
        connection.open()
        conn = connection
        // Bounds the whole negotiation; the finally block cancels it on success and on failure
        // alike.
        val timeout = connection.deadline(answerTimeout)
        try {
            negotiate(connection, video, audio)
        } catch (e: Throwable) {
            // Read before stop() runs, so the timeout state of this attempt is what decides the
            // rethrown error.
            val expired = connection.expired
            stop()
            // A cancellation is rethrown unchanged; any other error after the deadline expired
            // becomes RTSPError.Timeout.
            throw if (expired && e !is CancellationException) RTSPError.Timeout() else e
        } finally {
            timeout.cancel()
        }
    }

    suspend fun stop() {
        // NonCancellable lets cleanup finish even when the caller is being cancelled, as happens
        // from the flow's finally block.
        withContext(NonCancellable + isolation) {
            readerTask?.cancel()
            keepAliveTask?.cancel()
            readerTask = null
            keepAliveTask = null
            conn?.let {
                conn = null
                // A failed TEARDOWN is ignored so that close() still runs.
                runCatching { it.send("TEARDOWN", target ?: url.absoluteString) }
                it.close()
            }
        }
    }

    private suspend fun negotiate(c: RTSPConnection, video: Boolean, audio: Boolean): Flow<RTSPMedia> {
        c.request("OPTIONS")
        val describe1 = c.request("DESCRIBE", headers = listOf("Accept" to "application/sdp"))
        c.report(describe1.status)
        if (describe1.status == 401) throw RTSPError.Unauthorized()
        if (describe1.status != 200) throw RTSPError.Http(describe1.status, "DESCRIBE")

        // HTMSServer.url may derive another DESCRIBE URI from the first answer; the second answer
        // and its URI are used only if it returns 200.
        val deviceDescribe = HTMSServer.url(url.absoluteString, describe1.bodyString)
        val describe2 = if (deviceDescribe != null) {
            c.request("DESCRIBE", uri = deviceDescribe, headers = listOf("Accept" to "application/sdp"))
        } else describe1
        val described = if (describe2.status == 200) describe2 else describe1
        val describeBase = if (deviceDescribe != null && describe2.status == 200) deviceDescribe else url.absoluteString
        target = describeBase

        val sdp = described.bodyString
        val sdpMedia = RTSPClient.parseSDP(sdp)
        // Control URLs resolve against Content-Base, then Content-Location, then the URI that
        // answered DESCRIBE.
        val base = described.headers["content-base"] ?: described.headers["content-location"] ?: describeBase

        val setup = Setup(c, base)
        var codec: VideoCodec? = null
        var paramsets: List<ByteArray> = emptyList()
        var channel: Int? = null
        // Audio asks for the pair after the video's assigned channel; for example, video on 0
        // makes audio request 2-3, and 254 wraps to 0.
        var nextChannel = 0

        if (video) {
            val videoMedia = sdpMedia.firstOrNull { it.kind == "video" }
                ?: throw RTSPError.Unsupported("no video track in SDP")
            val chosen = VideoCodec.ofSDP(videoMedia.codec) ?: throw RTSPError.Unsupported("video codec ${videoMedia.codec}")
            // The server may assign a channel other than the 0 that was requested, so the returned
            // value is the one the reader filters on.
            val setupChannel = setup.track(videoMedia, 0) ?: throw RTSPError.Http(400, "SETUP")
            channel = setupChannel
            nextChannel = (setupChannel + 2) and 0xFF
            codec = chosen
            paramsets = parameterSets(chosen, videoMedia.fmtp)
        }

        var audioChannel: Int? = null
        var audioCodec: AudioPacket.Codec? = null
        // With video on, a missing or unsupported audio track is skipped silently.
        if (audio) {
            val audioMedia = sdpMedia.firstOrNull { it.kind == "audio" }
            val chosen = audioMedia?.let { AudioPacket.Codec.of(it.codec) }
            if (audioMedia != null && chosen != null) {
                setup.track(audioMedia, nextChannel)?.let {
                    audioChannel = it
                    audioCodec = chosen
                }
            }
        }
        // An audio-only request fails if no audio track could be set up.
        if (!video && audioChannel == null) {
            throw RTSPError.Unsupported("no G.711 audio track in SDP")
        }

        info = Info(codec, sdp, audioCodec)
        // PLAY goes to the content base first; if that does not answer 200 and the base differs,
        // it is retried once at the DESCRIBE URI.
        val playResponse = c.request("PLAY", uri = base, headers = playHeaders).let { first ->
            if (first.status == 200 || base == describeBase) first
            else c.request("PLAY", uri = describeBase, headers = playHeaders)
        }
        if (playResponse.status != 200) throw RTSPError.Http(playResponse.status, "PLAY")
        playAnswer = playResponse.headers

        // DROP_OLDEST with capacity 150 means a slow collector loses old media rather than
        // stalling the socket reader, since trySend never suspends.
        val channelLive = Channel<RTSPMedia>(
            150,
            BufferOverflow.DROP_OLDEST,
        )
        readerTask = scope.launch {
            // Null in audio-only mode, so video-channel payloads are then dropped.
            val depacketizer = codec?.let { RTPDepacketizer(it, paramsets, cipher) }
            var debugPrinted = 0
            try {
                while (isActive) {
                    val message = c.readMessage()
                    if (message !is RTSPConnection.Message.Interleaved) continue
                    val payload = message.payload
                    val msgChannel = message.channel
                    // Debug output covers only the first 8 interleaved packets, each showing
                    // channel, length and up to 16 bytes in hex.
                    if (CoreDebug.enabled && debugPrinted < 8) {
                        debugPrinted++
                        println("$msgChannel len=${payload.size} ${payload.copyOf(minOf(16, payload.size)).hex(" ")}")
                    }
                    if (channel != null && msgChannel == channel) {
                        if (recordingAnchor == null) {
                            HikvisionRecordingAnchor.parse(payload)?.let { recordingAnchor = it }
                        }
                        if (depacketizer != null) {
                            for (unit in depacketizer.push(payload)) {
                                channelLive.trySend(RTSPMedia.Video(unit))
                            }
                            // Checked after pushing, so units from this payload are already queued
                            // when the error closes the channel.
                            if (depacketizer.encryptedWithoutKey) throw RTSPError.Encrypted()
                        }
                        continue
                    }
                    // A local copy allows the null check, because audioChannel is a var captured
                    // by the lambda.
                    val localAudioChannel = audioChannel
                    if (localAudioChannel != null && msgChannel == localAudioChannel) {
                        audioPacket(payload, audioCodec!!)?.let {
                            channelLive.trySend(RTSPMedia.Audio(it))
                        }
                    }
                }
                // A normal exit or a cancellation closes the channel cleanly; any other failure
                // reaches the collector through close(e).
                channelLive.close()
            } catch (e: CancellationException) {
            channelLive.close()
            } catch (e: Throwable) {
                channelLive.close(e)
            }
        }
        // Half the session timeout, but at least 5 s: the default of 60 gives 30 s, and timeout=8
        // gives 5 s.
        val heartbeat = maxOf(5, setup.timeout / 2).seconds
        keepAliveTask = scope.launch {
            while (isActive) {
                delay(heartbeat)
                try {
                    c.send("GET_PARAMETER", uri = describeBase)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    // keepalive best-effort
                }
            }
        }

        // The finally block runs stop() whether collection completes, fails or is cancelled.
        val media = flow {
            try {
                emitAll(channelLive)
            } finally {
                stop()
            }
        }
        return ConnectionBudget.watch(media, url.host, countsForDevice = countStalls)
    }

    private class Setup(
        private val c: RTSPConnection,
        private val base: String,
    ) {
        /**
         * Session timeout in seconds; the last successful SETUP that carries timeout= overwrites
         * it.
         */
        var timeout = 60

        /** Requests the interleaved channel pair ch,ch+1; returns the channel the server assigned, or null on failure. */
        suspend fun track(media: RTSPClient.Media, ch: Int): Int? {
            val control = RTSPClient.resolveControl(media.control, base)
            val setup = c.request(
                "SETUP",
                uri = control,
                headers = listOf("Transport" to "RTP/AVP/TCP;unicast;interleaved=$ch-${(ch + 1) and 0xFF}"),
            )
            if (setup.status != 200) return null
            // A header such as "abc;timeout=30" sets session "abc" and timeout 30.
            val session = setup.headers["session"]
            if (session != null) {
                val parts = session.split(';').map { it.trim() }
                c.setSession(parts[0])
                parts.firstOrNull { it.startsWith("timeout=") }
                    ?.drop(8)
                    ?.toIntOrNull()
                    ?.let { timeout = it }
            }
            // Falls back to the requested channel when the Transport answer has no usable
            // interleaved value.
            return interleavedChannel(setup.headers["transport"]) ?: ch
        }
    }

    companion object {
        /**
         * Padding is optional, because SDP parameter sets may omit it.
         */
        private val base64 = kotlin.io.encoding.Base64.Default.withPadding(
            kotlin.io.encoding.Base64.PaddingOption.PRESENT_OPTIONAL,
        )

        /**
         * Explicit credentials override those in the URL, and a URL that cannot be split yields
         * null; streamKey, if given, builds the cipher.
         */
        fun of(
            url: String,
            user: String = "",
            password: String = "",
            countStalls: Boolean = true,
            streamKey: String? = null,
            answerTimeout: Duration = RTSPConnection.answerTimeout,
            traffic: TrafficKind = TrafficKind.Live,
        ): RTSPStream? {
            val parsed = RTSPURL.splitCredentials(url) ?: return null
            val u = user.ifEmpty { parsed.user }
            val p = password.ifEmpty { parsed.password }
            val cipher = streamKey?.let { HikvisionStreamCipher.of(it) }
            return RTSPStream(parsed, u, p, countStalls, cipher, answerTimeout, traffic)
        }

        /** Strips the RTP header, CSRC list, header extension and padding from an audio packet. */
        internal fun audioPacket(b: ByteArray, codec: AudioPacket.Codec): AudioPacket? {
            // Requires more than the 12-byte fixed header and RTP version 2, taken from the top
            // two bits.
            if (b.size <= 12 || ((b[0].toInt() and 0xFF) ushr 6) != 2) return null
            // The low nibble is the CSRC count; for example, first byte 0x82 gives version 2, two
            // CSRCs, and payload offset 20.
            var off = 12 + (b[0].toInt() and 0x0F) * 4
            if ((b[0].toInt() and 0x10) != 0) {
                if (b.size < off + 4) return null
                // The extension adds its 4-byte header plus the 16-bit length field times 4 bytes;
                // if this runs past the end, the check below returns null.
                off += 4 + ((((b[off + 2].toInt() and 0xFF) shl 8) or (b[off + 3].toInt() and 0xFF)) * 4)
            }
            // With the padding bit set, the last byte gives how many trailing bytes to remove.
            val end = if ((b[0].toInt() and 0x20) != 0) b.size - (b[b.size - 1].toInt() and 0xFF) else b.size
            if (off >= end) return null
            // RTP timestamp, read big-endian from bytes 4 to 7.
            val ts =
                ((b[4].toInt() and 0xFF) shl 24) or ((b[5].toInt() and 0xFF) shl 16) or ((b[6].toInt() and 0xFF) shl 8) or
                    (b[7].toInt() and 0xFF)
            return AudioPacket(codec, b.copyOfRange(off, end), ts.toUInt())
        }

        /**
         * "RTP/AVP/TCP;unicast;interleaved=2-3" yields 2; a value outside 0..255, or no such
         * field, yields null.
         */
        internal fun interleavedChannel(transport: String?): Int? =
            transport?.split(';')?.firstOrNull { it.startsWith("interleaved=") }?.removePrefix("interleaved=")
                ?.split('-')?.firstOrNull()?.toIntOrNull()?.takeIf { it in 0..255 }

        /**
         * H.264 takes comma-separated sprop-parameter-sets, H.265 takes VPS, SPS and PPS in that
         * order, and JPEG takes none; entries that fail to decode or are empty are dropped.
         */
        internal fun parameterSets(codec: VideoCodec, fmtp: String?): List<ByteArray> {
            if (fmtp == null) return emptyList()
            val dict = RTSPClient.parseFmtp(fmtp)
            val base64Sets = when (codec) {
                VideoCodec.H264 -> (dict["sprop-parameter-sets"] ?: "").split(',').filter { it.isNotEmpty() }
                VideoCodec.H265 -> listOf("sprop-vps", "sprop-sps", "sprop-pps").mapNotNull { dict[it] }
                VideoCodec.Jpeg -> emptyList()
            }
            return base64Sets.mapNotNull { runCatching { base64.decode(it) }.getOrNull() }.filter { it.isNotEmpty() }
        }
    }
}
