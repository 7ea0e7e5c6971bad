package com.melvinor.watchpost.ui

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.PixelCopy
import android.view.Surface
import com.melvinor.watchpost.core.PictureSize
import com.melvinor.watchpost.core.VideoAccessUnit
import com.melvinor.watchpost.core.VideoCodec
import com.melvinor.watchpost.core.VideoParameters
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Decodes H.264/H.265 access units onto a surface with an asynchronous MediaCodec; JPEG stills go to a painter. */
class VideoDecoder(
    private val surface: Surface,
    private val stats: VideoStats,
) : VideoOutput, ArchiveSink {
    /**
     * All decoder state except closed, clock_ and painter is touched only on this thread.
     */
    private val thread = HandlerThread("video-decoder").also { it.start() }
    private val handler = Handler(thread.looper)

    private var codec: MediaCodec? = null

    private class Queued(val unit: VideoAccessUnit, val arrivedMicros: Long, val show: Boolean = true)
    private class Decoded(val index: Int, val micros: Long, val empty: Boolean)

    /** Units waiting for an input buffer. */
    private val units = ArrayDeque<Queued>()
    private var timeBase = Double.NaN

    private val clock get() = clock_
    /**
     * Volatile because bind runs on the caller's thread while the decoder thread reads it.
     */
    @Volatile private var clock_: (() -> Double)? = null

    private val inputs = ArrayDeque<Int>()
    private var waitForKeyframe = true

    private var painter: JpegPainter? = null
    private val painterLock = Any()
    private fun painter(): JpegPainter = synchronized(painterLock) {
        painter ?: JpegPainter(surface, stats).also { painter = it }
    }

    /** Parameter sets the current decoder was opened with. */
    private var parameters: VideoParameters? = null

    /** Decoded outputs waiting for their time on the bound clock. */
    private val ready = ArrayDeque<Decoded>()
    // Timestamps of units pushed with show = false.
    private val hidden = HashSet<Long>()

    private val presentTick = Runnable { present() }

    @Volatile private var closed = false
    /** No new decoder before this time (elapsedRealtime millis) after a failure. */
    private var retryAfter = 0L
    private val callback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(c: MediaCodec, index: Int) {
            // Callbacks from a released or replaced codec can still arrive and are ignored.
            if (c !== codec) return
            inputs.addLast(index)
            feed()
        }

        override fun onOutputBufferAvailable(c: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            if (c !== codec) return
            // With a bound clock, outputs wait in ready and are released by present at their time.
            if (clock != null) {
                ready.addLast(Decoded(index, info.presentationTimeUs, info.size <= 0))
                present()
                return
            }
            try {
                // Render only non-empty buffers.
                c.releaseOutputBuffer(index, info.size > 0)
            } catch (e: IllegalStateException) {
                return fail(e)
            }
            if (info.size > 0) {
                // With no bound clock the presentation timestamp is the arrival time, so this is
                // arrival-to-render latency; a unit queued at 5_000_000 µs and rendered at
                // 5_040_000 µs gives 40 ms.
                val micros = SystemClock.elapsedRealtimeNanos() / 1000 - info.presentationTimeUs
                stats.rendered++
                stats.latencyMillis = micros / 1000
                if (stats.latencyMillis > stats.maxLatencyMillis) stats.maxLatencyMillis = stats.latencyMillis
                stats.failure = null
            }
        }

        override fun onError(c: MediaCodec, error: MediaCodec.CodecException) {
            if (c === codec) fail(error)
        }

        override fun onOutputFormatChanged(c: MediaCodec, format: MediaFormat) {
        }
    }

    override fun push(unit: VideoAccessUnit) {
        if (closed) return
        // JPEG stills are painted directly.
        if (unit.codec == VideoCodec.Jpeg) return painter().push(unit.nalus[0])
        // The arrival time in microseconds becomes the presentation timestamp given to the codec.
        val unit = Queued(unit, SystemClock.elapsedRealtimeNanos() / 1000)
        handler.post {
            units.addLast(unit)
            feed()
        }
    }

    override fun bind(time: () -> Double) {
        clock_ = time
    }

    /** Times are in seconds; they become microseconds past the first whole second seen. */
    override fun push(unit: VideoAccessUnit, time: Double, show: Boolean) {
        if (closed) return
        handler.post {
            // The first time seen fixes the base; with a first time of 12.4 s the base is 12 and
            // that unit gets 400_000 µs.
            if (timeBase.isNaN()) timeBase = floor(time)
            val micros = ((time - timeBase) * 1_000_000).toLong()
            if (!show) hidden.add(micros)
            units.addLast(Queued(unit, micros, show))
            feed()
        }
    }

    override fun flush() {
        if (closed) return
        handler.post {
            units.clear()
            ready.clear()
            hidden.clear()
            inputs.clear()
            handler.removeCallbacks(presentTick)
            waitForKeyframe = true
            // Without a codec, only the queues are cleared.
            val codec = codec ?: return@post
            try {
                // In asynchronous mode a flushed codec must be started again.
                codec.flush()
                codec.start()
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    override suspend fun capture(width: Int, height: Int): ByteArray? = withContext(Dispatchers.Default) {
        // Once a painter exists, stills come from it instead of from the surface.
        synchronized(painterLock) { painter }?.let { return@withContext it.capture() }
        if (closed || !surface.isValid) return@withContext null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val copied = suspendCancellableCoroutine { answer ->
                try {
                    // PixelCopy throws IllegalArgumentException for an unusable surface; that
                    // counts as no capture.
                    PixelCopy.request(surface, bitmap, { answer.resume(it == PixelCopy.SUCCESS) }, handler)
                } catch (e: IllegalArgumentException) {
                    answer.resume(false)
                }
            }
            if (!copied) return@withContext null
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        } finally {
            // The bitmap is recycled whether or not the copy or compression worked.
            bitmap.recycle()
        }
    }

    override fun reset() {
        if (closed) return
        synchronized(painterLock) { painter }?.reset()
        // Queued units count as dropped; decoding resumes at the next keyframe.
        handler.post {
            stats.dropped += units.size
            units.clear()
            waitForKeyframe = true
        }
    }

    fun close() {
        if (closed) return
        closed = true
        synchronized(painterLock) { painter }?.close()
        handler.post {
            units.clear()
            release()
        }
        // quitSafely still runs the release posted above; the join waits at most 2 s.
        thread.quitSafely()
        thread.join(2_000)
    }

    /**
     * Releases decoded frames against the bound clock; a due frame is skipped without rendering
     * when its successor is already due too.
     */
    private fun present() {
        // Any pending tick is cancelled so at most one is ever scheduled.
        handler.removeCallbacks(presentTick)
        val codec = codec ?: return
        val clock = clock ?: return
        val now = clock()
        while (true) {
            val frame = ready.firstOrNull() ?: return
            // Empty outputs and frames pushed with show = false are released without rendering.
            val hide = frame.empty || hidden.remove(frame.micros)
            // This turns the microsecond timestamp back into clock seconds, undoing the base
            // offset.
            val due = timeBase + frame.micros / 1e6
            // Hidden frames are released at once whatever their time; shown ones wait until they
            // are within MARGIN of due.
            if (!hide && due > now + MARGIN) {
                handler.postDelayed(presentTick, PRESENT_DELAY)
                return
            }
            ready.removeFirst()
            val successor = ready.firstOrNull()
            // A due frame is dropped unrendered when the next shown frame is also due, so a late
            // decoder catches up instead of showing every stale frame.
            val discard = !hide && successor != null && !successor.empty &&
                successor.micros !in hidden && timeBase + successor.micros / 1e6 <= MARGIN + now
            try {
                codec.releaseOutputBuffer(frame.index, !hide && !discard)
            } catch (e: IllegalStateException) {
                fail(e)
                return
            }
            if (!hide && !discard) {
                stats.rendered++
                stats.failure = null
            }
        }
    }

    private fun feed() {
        while (!closed) {
            // Backlog is only skipped in live playback; with a clock, every unit is kept for its
            // time.
            if (clock == null) skipBacklog()
            val unit = units.firstOrNull() ?: break
            val access = unit.unit
            if (waitForKeyframe && !access.isKeyframe) {
                // Nothing before a keyframe can be decoded.
                drop()
                continue
            }
            if (access.isKeyframe) {
                val sets = VideoParameters.of(access)
                // New parameter sets need a new decoder.
                if (sets != null && (parameters == null || !sets.sameSets(parameters!!))) {
                    release()
                    parameters = sets
                }
            }
            val codec = codec
            if (codec == null) {
                if (!access.isKeyframe || !open()) {
                    // Only a keyframe can start a decoder.
                    drop()
                    waitForKeyframe = true
                    continue
                }
                // A fresh decoder has no input indices yet; feeding resumes from
                // onInputBufferAvailable.
                break
            }
            val index = inputs.removeFirstOrNull() ?: break
            try {
                val buffer = codec.getInputBuffer(index) ?: error("no input buffer")
                val sets = parameters ?: error("no parameter sets")
                // Room is also reserved for the decoder's SPS, which may replace the stream's SPS
                // below.
                val size = access.nalus.sumOf { startCode.size + it.size } + sets.decoderSPS.size
                if (size > buffer.capacity()) {
                    error("access unit of $size bytes doesn't fit the decoder")
                }
                buffer.clear()
                var written = 0
                for (nalu in access.nalus) {
                    // The stream's SPS is swapped for the decoder's version.
                    val bytes = if (nalu.contentEquals(sets.sps)) sets.decoderSPS else nalu
                    buffer.put(startCode)
                    buffer.put(bytes)
                    written += startCode.size + bytes.size
                }
                codec.queueInputBuffer(index, 0, written, unit.arrivedMicros, 0)
            } catch (e: IllegalStateException) {
                fail(e)
                // After fail the codec is null and waitForKeyframe is set, so the unit at the head
                // is retried as a keyframe or dropped.
                continue
            }
            units.removeFirst()
            waitForKeyframe = false
            stats.submitted++
        }
    }

    /** Past the limit, drops everything before the newest queued keyframe. */
    private fun skipBacklog() {
        if (units.size <= BACKLOG) return
        val newest = units.indexOfLast { it.unit.isKeyframe }
        // Zero or below means there is no keyframe, or the head is already the newest one, so
        // nothing is skipped.
        if (newest <= 0) return
        repeat(newest) { drop() }
    }

    private fun drop() {
        units.removeFirst()
        stats.dropped++
    }

    /**
     * The lock is shared by all instances, so only one decoder opens at a time.
     */
    private fun open(): Boolean = synchronized(openLock) { openOne() }

    private fun openOne(): Boolean {
        val parameters = parameters ?: return false
        val now = SystemClock.elapsedRealtime()
        // After a failure no decoder is opened until the retry delay has passed; until then
        // keyframes are dropped.
        if (now < retryAfter) return false
        val mime = if (parameters.codec == VideoCodec.H264) "video/avc" else "video/hevc"
        // 1920x1080 is used when the parameter sets give no picture size.
        val size = parameters.size ?: PictureSize(1920, 1080)
        val format = MediaFormat.createVideoFormat(mime, size.width, size.height)
        when (parameters.codec) {
            VideoCodec.H264 -> {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(startCode + parameters.decoderSPS))
                format.setByteBuffer("csd-1", ByteBuffer.wrap(startCode + parameters.pps))
            }
            VideoCodec.H265 -> {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(parameters.annexB))
            }
            // Stills are painted, never decoded.
            VideoCodec.Jpeg -> return false
        }
        // KEY_LOW_LATENCY exists only from API 30.
        if (Build.VERSION.SDK_INT >= 30) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)

        var failure: Exception? = null
        // The default decoder for the type first, then each software decoder.
        for (name in listOf<String?>(null) + softwareDecoders(mime)) {
            var opened: MediaCodec? = null
            try {
                val codec = if (name == null) MediaCodec.createDecoderByType(mime)
                    else MediaCodec.createByCodecName(name)
                opened = codec
                // Callbacks run on the decoder thread.
                codec.setCallback(callback, handler)
                codec.configure(format, surface, null, 0)
                // The codec is stored before start so its first callbacks pass the identity check,
                // and buffer indices from an earlier codec are forgotten.
                this.codec = codec
                inputs.clear()
                codec.start()
                stats.decoder = codec.name
                stats.hardware = isHardware(codec.codecInfo)
                stats.opened++
                return true
            } catch (e: Exception) {
                // A partly set up codec is released, and the first failure is the one reported.
                this.codec = null
                if (failure == null) failure = e
                if (opened != null) try { opened.release() } catch (_: Exception) {}
            }
        }
        stats.decoder = null
        stats.failure = describe(failure)
        retryAfter = now + RETRY_MILLIS
        return false
    }

    /** Drops the decoder; the next keyframe after the retry delay opens a new one. */
    private fun fail(error: Exception) {
        release()
        stats.failure = describe(error)
        waitForKeyframe = true
        retryAfter = SystemClock.elapsedRealtime() + RETRY_MILLIS
    }

    private fun release() {
        val codec = codec ?: return
        this.codec = null
        inputs.clear()
        ready.clear()
        hidden.clear()
        handler.removeCallbacks(presentTick)
        stats.decoder = null
        try { codec.stop() } catch (_: Exception) {}
        try { codec.release() } catch (_: Exception) {}
    }

    private fun describe(error: Exception?): String = when (error) {
        null -> "no decoder"
        is MediaCodec.CodecException -> error.diagnosticInfo
        else -> error.message ?: error.toString()
    }

    companion object {
        private val startCode = byteArrayOf(0, 0, 0, 1)
        /** Seconds a frame may be early and still count as due. */
        private const val MARGIN = 0.003

        /** Queued units past which live playback skips to the newest keyframe. */
        private const val BACKLOG = 30
        /** Milliseconds between presentation checks while a frame is not yet due. */
        private const val PRESENT_DELAY = 8L
        private const val RETRY_MILLIS = 3_000L
        /** One open at a time across all decoders. */
        private val openLock = Any()

        /** Whether a codec runs in hardware; before Android 10 judged by the software codec name prefixes. */
        fun isHardware(info: MediaCodecInfo): Boolean = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> info.isHardwareAccelerated
            // These name prefixes mark software codecs.
            info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android.") -> false
            else -> true
        }

        /** Every decoder among the regular codecs that supports the given type. */
        fun decoders(mime: String): List<MediaCodecInfo> = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos
            .filterNot { it.isEncoder }
            .filter { info -> info.supportedTypes.any { it.equals(mime, ignoreCase = true) } }

        /** Names of the software decoders for a type, tried after the default decoder. */
        private fun softwareDecoders(mime: String) = decoders(mime)
            .filterNot(::isHardware)
            .map { it.name }
    }
}
