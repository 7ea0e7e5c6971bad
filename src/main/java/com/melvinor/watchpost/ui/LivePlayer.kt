package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.AddressCheck
import com.melvinor.watchpost.core.ByteCounter
import com.melvinor.watchpost.core.JPEGInfo
import com.melvinor.watchpost.core.LiveError
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.PictureSize
import com.melvinor.watchpost.core.PlatformLock
import com.melvinor.watchpost.core.RTSPError
import com.melvinor.watchpost.core.RTSPMedia
import com.melvinor.watchpost.core.RTSPStream
import com.melvinor.watchpost.core.SoundStreaming
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.core.VideoAccessUnit
import com.melvinor.watchpost.core.VideoCodec
import com.melvinor.watchpost.core.VideoParameters
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Plays one live source onto the attached video outputs. Failures are retried with capped
 *  exponential backoff (1→16 s); a wrong login or an encrypted stream ends the run as
 *  `Failed(message)`. */
class LivePlayer {
    sealed interface State {
        data object Idle : State; data object Connecting : State; data object Playing : State
        data class Failed(val message: String) : State
    }

    /** Raised by snapshot(): [noFrame] = nothing to capture yet, as opposed to a failed capture. */
    class SnapshotError(val noFrame: Boolean) : Exception(if (noFrame) "no frame yet" else "frame not captured")

    var state: State by mutableStateOf(State.Idle); private set
    var pictureSize: PictureSize? by mutableStateOf(null); private set
    var codec: String? by mutableStateOf(null); private set
    /** Which transport carries this session's video, set once playing. */
    var transport: LiveTransport? by mutableStateOf(null); private set
    /** Whether the playing stream itself carries sound. */
    var streamHasAudio: Boolean by mutableStateOf(false); private set
    /** null until known; true once sound was heard with audio enabled, false when the source has none. */
    var soundAvailable: Boolean? by mutableStateOf(null); internal set

    /** Turning it on builds a fresh audio output, turning it off closes it. */
    var audioEnabled = false
        set(value) { if (field == value) return; field = value; updateAudio() }
    /** The live audio output, present while audio is enabled. */
    @Volatile
    internal var audio: LiveAudioOutput? = null
    /** Applied to the current audio output and to any later one. */
    var volume: Float = 1f
        set(value) { field = value; audio?.volume = value }

    private fun updateAudio() {
        if (audioEnabled) {
            // sound counts as available right away only when the stream is known to carry it
            soundAvailable = if (streamHasAudio) true else null
            val output = LiveAudioOutput()
            output.volume = volume
            audio = output
        } else {
            // The field is cleared before closing, so the pumps stop pushing to an output that is
            // being closed.
            val old = audio; audio = null; old?.close()
            soundAvailable = null
        }
    }

    /** Bytes received, read by the bitrate sampler. */
    internal val received = ByteCounter()
    /** Stream timing of the rendered frames; restarted for every session. */
    val clock = StreamClock()
    /** Current bitrate readout; null when no session is playing. */
    var bitrate: Double? by mutableStateOf(null); internal set
    private var outputs: List<VideoOutput> = emptyList()
    /** Newest GOP (keyframe + deltas), replayed onto an output attached mid-stream. */
    private val gop = ArrayList<VideoAccessUnit>()
    private val lock = PlatformLock()
    private var runs = 0

    /** Adds an output and replays the buffered GOP onto it. */
    fun attach(output: VideoOutput) = lock.withLock {
        outputs = outputs + output
        // Replaying under the lock keeps the new output from missing or doubling a unit that pump
        // pushes meanwhile.
        for (unit in gop) output.push(unit)
    }

    fun detach(output: VideoOutput) { lock.withLock { outputs = outputs - output } }

    /** JPEG bytes of the newest frame from the last attached output. Throws [SnapshotError] with
     *  noFrame = true when nothing is playing or attached yet, noFrame = false when the capture
     *  returned nothing. */
    suspend fun snapshot(): ByteArray {
        val frameSize = pictureSize
        val display = lock.withLock { outputs.lastOrNull() }
        // Pictures size and display are read first; a frame is asked for only while playing with
        // both known.
        if (state != State.Playing || frameSize == null || display == null) throw SnapshotError(true)
        return display.capture(frameSize.width, frameSize.height)
            ?: throw SnapshotError(noFrame = false)
    }

    suspend fun run(source: LiveSource) {
        // Each call takes a new id; an older run that fails after a newer one has started sees the
        // mismatch and leaves state alone.
        val runId = ++runs
        pictureSize = null
        // Without an RTSP URL there is only the DVRIP leg, so it goes first.
        var dvripFirst = source.rtspURL == null; var delay = 1.0
        // Only a thrown exit, including cancellation, reaches the outer catch; it resets to Idle
        // only while this is still the newest run.
        try { while (true) {
            try {
                state = State.Connecting  // back to connecting across reconnect attempts
                // a feed alone plays as it is; otherwise the current DVRIP or RTSP leg
                val dvrip = source.dvrip
                val rtsp = source.rtspURL
                val feed = source.feed
                if (feed != null && rtsp == null && dvrip == null) playFeed(feed, source.countStalls)
                else if (dvripFirst && dvrip != null) playDVRIP(dvrip, source.countStalls)
                else if (rtsp != null) playOnce(rtsp, source.countStalls, source.streamKey)
                // A session that ended without an error restarts the backoff at 1 s.
                delay = 1.0
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // a failed RTSP attempt is retried over DVRIP straight away, unless the login was wrong
                val wrongLogin = LiveError.isWrongLogin(e)
                // `continue` skips the backoff delay, so the DVRIP attempt follows the failed RTSP
                // one straight away and the delay is not doubled.
                if (!dvripFirst && source.dvrip != null && !wrongLogin) { dvripFirst = true; continue }
                // after a failed DVRIP attempt the next cycle starts with RTSP again
                if (dvripFirst && source.rtspURL != null) dvripFirst = false
                // A newer run owns the state now, so this one stops without reporting its failure.
                if (runId != runs) return
                state = State.Failed(
                    // an item without its password whose failure looks like a login problem
                    // asks for the password instead of reporting the failure
                    if (source.passwordMissing && (wrongLogin || AddressCheck.isRefusal(e)))
                        S.passwordMissing
                    else S.failure(e)
                )
                // wrong logins and encrypted streams are not retried
                if (wrongLogin || e is RTSPError.Encrypted) return
            }
            // The delay runs 1, 2, 4, 8, 16, 16… seconds between attempts.
            delay(delay.toDuration(DurationUnit.SECONDS))
            delay = minOf(delay * 2, 16.0)
        } } catch (t: Throwable) { if (runId == runs) state = State.Idle; throw t }
    }

    /** Plays the source's sound from a stream of its own, with its own 1 s→16 s backoff; it never
     *  touches `state`. An unsupported stream marks sound unavailable, an unauthorized one ends
     *  quietly. */
    suspend fun runAudio(source: LiveSource) {
        val rtspURL = source.rtspURL
        if (rtspURL == null) {
            val feed = source.feed
            if (feed != null && source.dvrip == null) { runAudioOf(source.countStalls) { feedSound(feed, it) }; return }
            val dvrip = source.dvrip
            if (dvrip != null) runAudioDVRIP(dvrip, source.countStalls)
            return
        }
        var delay = 1.0
        while (true) {
            // A URL that gives no stream ends the audio loop without retrying.
            val media = RTSPStream.of(rtspURL, countStalls = source.countStalls, streamKey = source.streamKey) ?: return
            try {
                val stream = media.start(false)
                withContext(Dispatchers.Default) { pumpAudio(stream, null) }
                delay = 1.0
            }
            catch (e: RTSPError.Unsupported) {
                // An unsupported stream will not become playable on retry, so sound is marked
                // unavailable and the loop ends.
                soundAvailable = false; return
            }
            catch (e: RTSPError.Unauthorized) { return }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { }
            finally { media.stop() }
            delay(delay.toDuration(DurationUnit.SECONDS))
            delay = minOf(delay * 2, 16.0)
        }
    }

    /** The device's dedicated sound stream when it has one, else its main live stream. */
    private fun feedSound(feed: LiveSource.Feed, countStalls: Boolean): Flow<RTSPMedia> =
        (feed.device as? SoundStreaming)?.sound(feed.channel, countStalls)
            ?: feed.device.live(feed.channel, StreamQuality.Main, countStalls)

    /** Drains [media] onto the audio output; false when it carried no sound, or when [videoLimit]
     *  video units passed without any. */
    private suspend fun pumpAudio(media: Flow<RTSPMedia>, videoLimit: Int?): Boolean {
        var silent = true; var seen = 0
        try {
            media.collect { m -> when (m) {
                is RTSPMedia.Audio -> { silent = false; audio?.push(m.packet) }
                is RTSPMedia.Video -> if (silent && videoLimit != null && ++seen >= videoLimit) throw NoSound()
            } }
        } catch (e: NoSound) { return false }
        return !silent
    }

    private suspend fun runAudioOf(countStalls: Boolean, open: (Boolean) -> Flow<RTSPMedia>) {
        var delay = 1.0
        while (true) {
            try {
                val media = open(countStalls)
                val heard = withContext(Dispatchers.Default) { pumpAudio(media, 50) }
                // A stream that ended or hit the limit without audio marks sound unavailable and
                // ends the loop instead of retrying.
                if (!heard) {
                    soundAvailable = false; return
                }
                delay = 1.0
            }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { }
            delay(delay.toDuration(DurationUnit.SECONDS))
            delay = minOf(delay * 2, 16.0)
        }
    }

    internal class NoSound : Exception()

    private suspend fun runAudioDVRIP(source: LiveSource.DVRIP, countStalls: Boolean) =
        runAudioOf(countStalls) { stall -> source.device.live(source.channel, StreamQuality.Main, stall) }

    private suspend fun playOnce(url: String, countStalls: Boolean, streamKey: String?) {
        val media = RTSPStream.of(url, countStalls = countStalls, streamKey = streamKey)
            ?: throw RTSPError.BadURL("invalid stream URL")
        val stream = media.start()
        val info = media.info
        codec = info?.codec?.rawValue
        streamHasAudio = info?.audio != null
        try { play(stream, LiveTransport.Rtsp) } finally { media.stop() }
    }

    private suspend fun playDVRIP(source: LiveSource.DVRIP, countStalls: Boolean) {
        codec = null; streamHasAudio = source.quality == StreamQuality.Main  // only the main stream carries audio
        play(source.device.live(source.channel, source.quality, countStalls), LiveTransport.Dvrip)
    }

    private suspend fun playFeed(source: LiveSource.Feed, countStalls: Boolean) {
        codec = null; streamHasAudio = !source.soundSeparately && source.quality == StreamQuality.Main
        play(source.device.live(source.channel, source.quality, countStalls), null)
    }

    /** Flush the previous session (gop + outputs) once, bracket the pump with the bitrate
     *  sampler, and clear the bitrate on any clean/error exit. */
    private suspend fun play(stream: Flow<RTSPMedia>, transport: LiveTransport?) = coroutineScope {
        // Outputs are reset and the GOP cleared so no frame from the previous session is shown or
        // replayed into the new one.
        lock.withLock { gop.clear(); for (output in outputs) output.reset() }
        clock.restart()
        val bitrateStart = TimeSource.Monotonic.markNow()
        val bytesStart = received.value
        val sampler = launch {
            // once a second: bits received over the time since the session started
            while (true) {
                delay(1000)
                val seconds = bitrateStart.elapsedNow().toDouble(DurationUnit.SECONDS)
                // Average since the session began, not per second: 1,000,000 bytes counted after 4
                // s reads 2,000,000 bit/s.
                if (seconds > 0) bitrate = (received.value - bytesStart).toDouble() * 8.0 / seconds
            }
        }
        try { withContext(Dispatchers.Default) { pump(stream, transport) } }
        catch (e: Throwable) { sampler.cancel(); bitrate = null; throw e }
        sampler.cancel(); bitrate = null
    }

    /** Counts received bytes, forwards audio, keeps the newest GOP and pushes video to every
     *  output; the first keyframe sets picture size, codec, transport and the playing state. */
    internal suspend fun pump(stream: Flow<RTSPMedia>, transport: LiveTransport?) {
        var started = false; var heard = false
        stream.collect { media -> when (media) {
            is RTSPMedia.Audio -> {
                received.add(media.packet.payload.size)
                audio?.push(media.packet)
                // Only the first audio packet of the session sets soundAvailable, and only while
                // audio is enabled.
                if (!heard) { heard = true; if (audioEnabled) soundAvailable = true }
            }
            is RTSPMedia.Video -> {
            val unit = media.unit
            received.add(unit.nalus.sumOf { nalu -> nalu.size })
            clock.frame(unit.timestamp)
            // buffer and push under the lock, so an attach replays exactly what the outputs got;
            // a keyframe starts a new GOP and the buffer never grows past gopLimit
            lock.withLock {
                // A new keyframe drops the old GOP, so an attached output replays at most one GOP.
                if (unit.isKeyframe) gop.clear()
                // Delta units arriving before the first keyframe are not buffered, since a GOP
                // must start with a keyframe; once 400 units are held, later ones are still pushed
                // but not kept.
                if (gop.size < gopLimit && (unit.isKeyframe || gop.isNotEmpty())) gop.add(unit)
                for (output in outputs) output.push(unit)
            }
            // Only the first keyframe of the session sets picture size, codec, transport and
            // Playing; later keyframes change none of them.
            if (!started && unit.isKeyframe) {
                started = true
                val dims = VideoParameters.of(unit)?.size
                    ?: if (unit.codec == VideoCodec.Jpeg) JPEGInfo.size(unit.nalus[0]) else null
                // An RTSP session keeps the codec from its stream info; DVRIP and feed sessions
                // cleared it, so it comes from the first keyframe.
                pictureSize = dims; codec = codec ?: unit.codec.rawValue  // stream info may have set it already
                this.transport = transport; state = State.Playing
            }
        }
        } }
    }

    private companion object {
        /** Cap on buffered units, so a stream without keyframes can't grow the gop without bound. */
        const val gopLimit = 400
    }
}
