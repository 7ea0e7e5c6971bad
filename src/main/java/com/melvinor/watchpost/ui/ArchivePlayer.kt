package com.melvinor.watchpost.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvinor.watchpost.core.ArchiveClip
import com.melvinor.watchpost.core.ArchiveClipCache
import com.melvinor.watchpost.core.ArchiveClips
import com.melvinor.watchpost.core.ArchiveFile
import com.melvinor.watchpost.core.ArchiveSource
import com.melvinor.watchpost.core.ArchiveSpeeds
import com.melvinor.watchpost.core.AudioPacket
import com.melvinor.watchpost.core.G711
import com.melvinor.watchpost.core.PictureSize
import com.melvinor.watchpost.core.PlaybackClock
import com.melvinor.watchpost.core.VideoAccessUnit
import com.melvinor.watchpost.core.VideoParameters
import com.melvinor.watchpost.core.XiongmaiFrame
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Plays back a list of archive files from an [ArchiveSource], clip by clip: pictures
 *  go to the attached [ArchiveSink], G.711 sound to an [ArchiveAudioOutput], and the
 *  position is kept by a monotonic [PlaybackClock]. */
class ArchivePlayer(private val scope: CoroutineScope) {
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data object Playing : State
        data object Gap : State
        data object Paused : State
        data object Ended : State
        data class Failed(val message: String) : State
    }

    var state: State by mutableStateOf(State.Idle)
        private set
    var time: Double? by mutableStateOf(null)
        private set
    var current: ArchiveFile? by mutableStateOf(null)
        private set
    var pictureSize: PictureSize? by mutableStateOf(null)
        private set
    var hasAudio: Boolean by mutableStateOf(false)
        private set

    var speed: Double = 1.0
        set(value) {
            // The clock rate is applied first, then sound is switched for the new speed.
            field = value; speedState = value; applyRate(); updateSound()
        }
    /** Observable mirrors of [speed] and [muted]. */
    var speedState: Double by mutableStateOf(speed)
        private set

    var skipGaps: Boolean by mutableStateOf(true)
    var muted: Boolean = false
        set(value) {
            field = value; mutedState = value; updateSound()
        }
    var mutedState: Boolean by mutableStateOf(muted)
        private set

    var isPlaying: Boolean by mutableStateOf(false)
        private set

    private val origin = TimeSource.Monotonic.markNow()
    private fun now(): Double = origin.elapsedNow().toDouble(DurationUnit.SECONDS)

    /** Plain, not observed: the sink reads it from its own render loop. Only [time]
     *  (the scrub position) is observable. */
    @Volatile
    private var clock = PlaybackClock()
    private var session: Job? = null
    private var generation = 0
    private var audio: ArchiveAudioOutput? = null

    // Audio lives outside the per-clip buffers, so a clip's sound may only reach the
    // device once that clip's pictures have been queued. `audioEnd` tracks how far the
    // speaker has been fed.
    private var audioEnd: Double? = null

    private var source: ArchiveSource? = null
    private var files: List<ArchiveFile> = emptyList()
    internal val cache = ArchiveClipCache()

    private var sink: ArchiveSink? = null

    fun load(files: List<ArchiveFile>, source: ArchiveSource, start: Double? = null) {
        stopSession()
        suspendedAt = null
        // Sorted so that feedAudio's search for the next file after dead time finds the nearest
        // one.
        this.files = files.sortedBy { it.begin }
        this.source = source
        markPlaying(false)
        current = null; time = null; pictureSize = null; hasAudio = false
        sink?.flush()
        val first = start ?: this.files.firstOrNull()?.begin
        if (first != null) seek(first) else state = State.Idle
    }

    fun clear() {
        stopSession()
        suspendedAt = null
        files = emptyList(); current = null; time = null; state = State.Idle
        hasAudio = false; markPlaying(false)
        sink?.flush()
    }

    // ---- transport ----

    fun togglePlay() {
        // With no files, play on an ended replay does nothing.
        if (state == State.Ended) {
            // "Play" on a finished replay restarts it from the first file.
            files.firstOrNull()?.let {
                markPlaying(true)
                seek(it.begin)
                return
            }
        } else {
            markPlaying(!isPlaying)
            applyRate()
            // Loading and Gap keep their state. The monitor moves them to Playing or Paused
            // through Step.Play.
            if (state == State.Paused || state == State.Playing) {
                state = if (isPlaying) State.Playing else State.Paused
            }
        }
    }

    /** Cancels the running session and starts a new one at [to]. */
    fun seek(to: Double) {
        stopSession()
        session = scope.launch { run(to) }
    }

    fun jump(by: Double) {
        time?.let { seek(it + by) }
    }

    fun nextClip() {
        val t = time ?: return
        ArchiveClips.next(files, t)?.let { seek(it) }
    }

    fun previousClip() {
        val t = time ?: return
        ArchiveClips.previous(files, t, current)?.let { seek(it) }
    }

    /** Steps by [frames] video frames from the current position, pausing playback. */
    fun step(frames: Int) {
        val t = time ?: return
        if (isPlaying) {
            markPlaying(false)
            applyRate()
        }
        // fps comes from the last queued clip and defaults to 12. One frame at 12 fps is 0.0833 s.
        val target = t + frames.toDouble() / fps
        val inClip = current
        // Only a forward step inside the current clip just moves the clock. Backward steps and
        // steps past the clip's end re-seek.
        if (frames > 0 && inClip != null && target < inClip.end) {
            audio?.flush()
            // A null audioEnd means sound is off and stays null. Otherwise feeding restarts at the
            // new target.
            audioEnd = audioEnd?.let { target }
            clock = clock.at(target, now(), 0.0)
            this.time = target
        } else {
            seek(target)
        }
    }

    // ---- lifecycle ----

    /** Position to reopen at on [resume], set by [suspend]. */
    private var suspendedAt: Double? = null

    /** Stops the session, keeps what is on screen and remembers where for [resume]. */
    fun suspend() {
        // With no session this is a no-op, and any earlier suspendedAt is kept.
        if (session == null) return
        markPlaying(false)
        stopSession()
        if (state == State.Playing || state == State.Loading || state == State.Gap) {
            state = State.Paused
        }
        suspendedAt = time
    }

    fun resume() {
        val at = suspendedAt ?: return
        suspendedAt = null
        seek(at)
    }

    fun attach(sink: ArchiveSink) {
        this.sink = sink
        // The sink pulls the media clock itself.
        sink.bind { clock.time(now()) }
        val at = time
        if (at != null && files.isNotEmpty() && state != State.Idle) {
            // A newly attached sink gets pictures by re-seeking.
            seek(at) // hand the sink a picture at the current position
        }
    }

    fun detach(sink: ArchiveSink) {
        // Only the attached sink is cleared, so a later attach is not undone by an earlier sink
        // leaving.
        if (this.sink === sink) this.sink = null
    }

    fun close() {
        stopSession(); audio?.close(); audio = null; sink = null
    }

    private fun markPlaying(on: Boolean) { isPlaying = on }

    // ---- engine ----

    private fun stopSession() {
        session?.cancel(); session = null
        generation++
        // Rate 0 at the present position keeps the last picture's time steady until the next
        // session sets the clock.
        clock = clock.withRate(0.0, now()) // freeze on whatever was on screen
        audio?.running = false
        // Clearing enqueued makes the next session queue its clips again, and clearing prefetching
        // discards fetches still in flight.
        enqueued.clear(); prefetching.clear(); failedAt.clear()
        soundByClip.clear()
        audioEnd = null
    }

    /** Plays from the clip containing [date]: skips dead time when gap-skipping, and
     *  settles on ENDED from any start with nothing left to play. */
    private suspend fun run(date: Double) {
        val src = source ?: return
        var position = ArchiveClips.start(files, date, skipGaps)
        val index = ArchiveClips.indexFrom(files, date)
        val start = position
        if (start == null || index == null) {
            state = State.Ended
            return
        }
        state = State.Loading
        position = start
        sink?.flush()
        audio?.flush()
        clock = clock.at(position, now(), 0.0)

        // The first clip is fetched and queued before the clock starts running.
        val first = try {
            cache.clip(files[index], src)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a replaced session ends quietly rather than showing
            // Failed.
            throw e
        } catch (e: Exception) {
            state = State.Failed(S.failure(e)); return
        }
        enqueue(first, index, start)
        // Reset so that updateSound starts feeding from start when sound is wanted.
        audioEnd = null
        updateSound(start)
        // The speaker is fed 1.5 s of timeline ahead, scaled up for fast playback. At speed 4 that
        // is 6 s.
        feedAudio(start + maxOf(speed, 1.0) * 1.5)
        // The clock only runs once the first clip's pictures are queued.
        clock = clock.at(position, now(), if (isPlaying) speed else 0.0)
        audio?.running = isPlaying
        time = position
        // This is null when the start falls in dead time before the file.
        current = files[index].takeIf { it.begin <= position }
        state = if (isPlaying) State.Playing else State.Paused
        monitor()
    }

    private suspend fun monitor() {
        val src = source ?: return
        while (true) {
            delay(100)
            val position = clock.time(now())
            time = position
            current = ArchiveClips.containing(files, position)

            ArchiveClips.prefetch(files, position, speed, skipGaps, enqueued + prefetching)
                .forEach { i ->
                    // A clip that failed to fetch sits out [retrySeconds] before it is
                    // tried again.
                    val failedRecently = failedAt[i]?.let { now() - it <= retrySeconds } == true
                    if (!failedRecently) prefetch(i, src)
                }

            val step = ArchiveClips.step(files, position, skipGaps, enqueued)
            if (step != null) when (step) {
                ArchiveClips.Step.Play -> if (state == State.Loading || state == State.Gap) {
                    state = if (isPlaying) State.Playing else State.Paused
                    applyRate()
                }

                ArchiveClips.Step.Wait -> {
                    if (state != State.Loading) {
                        hold(position); state = State.Loading
                    }
                    // Fetch the last clip begun before the playhead, unless it failed
                    // within the cooldown.
                    val lost = ArchiveClips.lastBegun(files, position)
                    if (lost != null && lost !in prefetching && lost !in enqueued) {
                        val blocked = failedAt[lost]?.let { now() - it <= retrySeconds } == true
                        if (!blocked) prefetch(lost, src)
                    }
                }

                is ArchiveClips.Step.End -> {
                    // Clearing isPlaying makes the next togglePlay restart from the first file.
                    hold(step.at); markPlaying(false)
                    audio?.running = false; state = State.Ended
                }

                is ArchiveClips.Step.Jump -> jumpTo(step.to)
                is ArchiveClips.Step.Hold -> if (state != State.Loading) {
                    hold(step.at); state = State.Loading
                }

                // Gap is not shown while paused.
                ArchiveClips.Step.Gap -> if (state != State.Gap && state != State.Paused) {
                    state = State.Gap
                }
            }
            feedAudio(clock.time(now()) + maxOf(speed, 1.0) * 1.5)
        }
    }

    /** Background fetch of one clip, gated on the running session still wanting it.
     *
     *  A failure here is recorded in [failedAt], which puts the clip on a
     *  [retrySeconds] cooldown, and surfaces as [State.Failed] only for a clip the
     *  playhead is actually on. */
    private fun prefetch(j: Int, source: ArchiveSource) {
        prefetching += j
        val file = files[j]
        scope.launch {
            try {
                val clip = cache.clip(file, source)
                // The clip is queued only if this session still wants it (stopSession clears
                // prefetching), the file list still has the same file at j, and the clip before it
                // is already queued or already behind the playhead. Otherwise the fetched clip
                // stays only in the cache.
                val wanted = j in prefetching &&
                        files.getOrNull(j) == file &&
                        (j == 0 || j - 1 in enqueued ||
                            files.getOrNull(j - 1)?.let { it.end <= (time ?: 0.0) } == true)
                if (wanted) enqueue(clip, j, file.begin)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure that finishes after stopSession has cleared prefetching is ignored.
                if (j in prefetching) {
                    failedAt[j] = now()
                    // Failed is shown only when the playhead sits in the failed file.
                    if (ArchiveClips.containing(files, time ?: 0.0) == file) {
                        state = State.Failed(S.failure(e))
                    }
                }
            }
            // This is skipped on cancellation. stopSession clears the set anyway.
            prefetching -= j
        }
    }

    private fun hold(at: Double) {
        clock = clock.at(at, now(), 0.0)
        audio?.running = false
    }

    private fun jumpTo(t: Double) {
        audio?.flush()
        // Like step: audioEnd stays null when sound is off.
        audioEnd = audioEnd?.let { t }
        clock = clock.at(t, now(), if (isPlaying) speed else 0.0)
        audio?.running = isPlaying
        feedAudio(t + maxOf(speed, 1.0) * 1.5)
    }

    private fun applyRate() {
        // The clock is not started while loading, ended or idle. The monitor sets the rate once a
        // clip is ready.
        if (state == State.Loading || state == State.Ended || state == State.Idle) return
        val position = clock.time(now())
        clock = clock.at(position, now(), if (isPlaying) speed else 0.0)
        audio?.running = isPlaying
        audio?.speed = speed
    }

    // ---- audio ----

    private fun updateSound(at: Double? = null) {
        val wantSound = hasAudio && ArchiveSpeeds.hasSound(speed, muted)
        audio?.speed = speed
        if (wantSound && audioEnd == null) {
            audioEnd = at ?: clock.time(now())
            audio?.flush()
        } else if (!wantSound && audioEnd != null) {
            audioEnd = null
            audio?.flush()
        }
    }

    private fun feedAudio(target: Double) {
        var t = audioEnd ?: return
        val out = audio ?: return
        while (t < target) {
            // The first file covering t supplies the sound.
            val i = files.indexOfFirst { it.begin <= t && t < it.end }
            if (i < 0) {
                // Dead time: feed silence so the timeline still advances.
                val next = files.firstOrNull { it.begin > t }
                t = silence(out, t, min(target, next?.begin ?: target))
                continue
            }
            // Only a clip whose pictures have been queued may feed the speaker.
            if (i !in enqueued) break
            val packets = soundByClip[i] ?: break
            for ((at, stream) in packets) {
                // G.711 is one byte per sample at 8000 Hz, so 800 bytes last 0.1 s.
                val end = at + stream.size / G711.sampleRate
                // Packets already fed, or starting more than 1 ms before t, are skipped so no
                // sound is written twice.
                if (end <= t || at < t - 0.001) continue
                // Zero the gap rather than writing around it: the audio stream has to
                // stay contiguous.
                if (at > t + 0.001) silence(out, t, at)
                out.write(G711.samples(stream, AudioPacket.Codec.ALaw))
                t = end
            }
            // Padding to the clip's end lets the next pass start in the following clip or in dead
            // time.
            if (t < files[i].end) t = silence(out, t, files[i].end)
        }
        audioEnd = t
    }

    private fun silence(out: ArchiveAudioOutput, from: Double, to: Double): Double {
        // The count truncates, and the returned time is what was really written. Example: 0.10005
        // s gives 800 samples and returns from + 0.1. A gap shorter than one sample returns to, so
        // the loop cannot stall.
        val count = ((to - from) * G711.sampleRate).toInt()
        if (count <= 0) return to
        out.write(ShortArray(count))
        return from + count.toDouble() / G711.sampleRate
    }

    // ---- boundaries to the screens ----

    /** Captures the displayed picture at its native size. The failure says which link
     *  is missing: no frame yet, or a frame that could not be captured. */
    suspend fun snapshot(): ByteArray {
        val size = pictureSize
        val sink = sink
        if (current == null || size == null || sink == null) throw SnapshotError(true)
        return sink.capture(size.width, size.height) ?: throw SnapshotError(false)
    }

    /** Why a snapshot produced nothing. */
    class SnapshotError(val noFrame: Boolean) :
        Exception(if (noFrame) "no frame yet" else "frame not captured")

    private fun prepare(clip: ArchiveClip): Prepared {
        val base = clip.file.begin
        val units = ArrayList<Pair<VideoAccessUnit, Double>>()
        val sound = ArrayList<Pair<Double, ByteArray>>()
        var size: PictureSize? = null
        var videoIndex = 0
        var audioBytes = 0
        for (frame in clip.frames) when (frame.kind) {
            XiongmaiFrame.Kind.IFrame, XiongmaiFrame.Kind.PFrame -> {
                // Without an offset, a frame's time is derived from its index. The 7th frame
                // (index 6) at 12 fps sits at 0.5 s.
                val at = frame.offset ?: (videoIndex.toDouble() / clip.fps)
                videoIndex++
                val unit = VideoAccessUnit(clip.codec, frame.nalus, 0u,
                    frame.kind == XiongmaiFrame.Kind.IFrame)
                // The picture size is taken from the first keyframe whose parameters can be read.
                if (size == null && unit.isKeyframe) size =
                    VideoParameters.of(unit)?.size
                units += unit to base + at
            }

            XiongmaiFrame.Kind.Audio -> {
                // Without an offset, a packet's time is derived from the bytes before it, so 4000
                // bytes in means 0.5 s.
                val at = frame.offset ?: (audioBytes.toDouble() / G711.sampleRate)
                audioBytes += frame.payload.size
                // Only codec 14 sound is kept; feedAudio decodes it as A-law.
                if (frame.audioCodec == G711.xiongmaiALawCodec) sound += (base + at) to frame.payload
            }

            XiongmaiFrame.Kind.Info -> {}
        }
        return Prepared(units, sound, size, clip.fps)
    }

    private suspend fun enqueue(clip: ArchiveClip, index: Int, hideBefore: Double) {
        if (index in enqueued) return
        val owner = generation
        val prepared = withContext(Dispatchers.Default) { prepare(clip) }
        // Checked again after prepare: while it ran, another enqueue may have queued this index,
        // a new session may have started, or load may have replaced the files.
        if (owner != generation || index in enqueued || files.getOrNull(index) != clip.file) return
        enqueued += index
        fps = prepared.fps
        val destination = sink
        if (destination != null) {
            // Pictures before the start point are still pushed, flagged false, and the first shown
            // is one frame early with 1 ms of slack. Example: hideBefore 100.5, begin 100, fps 12
            // gives 100.5 − 0.0833 − 0.001 = 100.4157.
            val skipped = maxOf(hideBefore, clip.file.begin) - 1.0 / prepared.fps - 0.001
            for ((unit, pts) in prepared.pictures) {
                destination.push(unit, pts, pts >= skipped)
            }
        }
        soundByClip[index] = prepared.sound
        if (clip.hasAudio) {
            val firstSound = !hasAudio
            hasAudio = true
            // The speaker is created on the first clip that carries audio.
            if (audio == null) audio = ArchiveAudioOutput().also { it.speed = speed }
            if (firstSound) {
                updateSound()
                audio?.running = isPlaying && state != State.Loading
            }
        }
        if (prepared.size != null) pictureSize = prepared.size
    }

    private class Prepared(
        val pictures: List<Pair<VideoAccessUnit, Double>>,
        val sound: List<Pair<Double, ByteArray>>,
        val size: PictureSize?,
        val fps: Int,
    )

    private var fps = 12
    private val enqueued = mutableSetOf<Int>()
    private val prefetching = mutableSetOf<Int>()
    private val failedAt = mutableMapOf<Int, Double>()
    private val soundByClip = mutableMapOf<Int, List<Pair<Double, ByteArray>>>()

    private companion object {
        /** How long a clip that failed to fetch sits out before it is tried again. */
        const val retrySeconds = 4.0
    }
}
