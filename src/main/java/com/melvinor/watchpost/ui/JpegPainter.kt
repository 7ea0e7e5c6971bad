package com.melvinor.watchpost.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface

import java.io.ByteArrayOutputStream

import java.util.concurrent.atomic.AtomicReference

/**
 * Paints a stream of JPEG frames onto a [Surface] with minimum latency.
 *
 * [push] is called by the reader thread for every frame and never waits on the UI.
 * Instead of a queue, a single "latest frame" slot is used: a new frame replaces
 * the waiting old one. In effect, the viewer always draws the freshest frame and a
 * slow UI loses frames instead of accumulating latency.
 */
class JpegPainter(
    private val surface: Surface,
    private val stats: VideoStats,
) {
    /**
     * Decoding and drawing run on this thread, never on the reader or UI thread.
     */
    private val thread = HandlerThread("jpeg-painter").apply { start() }
    private val handler = Handler(thread.looper)

    /** The most recent frame waiting to be drawn. `null` means "the viewer is ready". */
    private val waiting = AtomicReference<Waiting?>(null)

    /** The last painted frame, kept for [capture]. */
    private val lastLock = Any()
    private var last: Bitmap? = null

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    // Read on the reader thread (push) and written by close() on another thread.
    @Volatile private var closed = false

    /** Called from the reader thread. Returns immediately. */
    fun push(jpeg: ByteArray) {
        if (closed) return
        // Arrival time in microseconds from the monotonic clock; draw subtracts it to get latency.
        val replaced = waiting.getAndSet(Waiting(jpeg, SystemClock.elapsedRealtimeNanos() / 1_000L))
        stats.submitted++
        if (replaced != null) {
            // The viewer had not caught up with the previous frame—we overwrite it.
            stats.dropped++
        } else {
            // Nobody was waiting, so we wake the viewer up. If a frame is already
            // waiting, the viewer will immediately take the newer one on its own.
            handler.post { draw() }
        }
    }

    /** The stream restarted: remove the old frame. */
    fun reset() {
        if (closed) return
        waiting.set(null)
    }

    /** The last fully painted frame as PNG bytes, or `null` if nothing has been painted yet. */
    fun capture(): ByteArray? = synchronized(lastLock) {
        val bitmap = last ?: return@synchronized null
        ByteArrayOutputStream().also { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
    }

    fun close() {
        if (closed) return
        closed = true
        waiting.set(null)
        thread.quitSafely()
        // Waits up to 2 s for a running draw before last is recycled.
        thread.join(2_000)
        synchronized(lastLock) {
            last?.recycle()
            last = null
        }
    }

    /** Runs on the painter thread: decode → draw to the [Surface] → remember the bitmap. */
    private fun draw() {
        // Emptying the slot lets the next push post a fresh draw.
        val waiting = waiting.getAndSet(null) ?: return
        // A frame taken here after close or surface loss is discarded without being counted.
        if (closed || !surface.isValid) return

        val bitmap = BitmapFactory.decodeByteArray(waiting.jpeg, 0, waiting.jpeg.size) ?: return

        // On this path the bitmap never becomes last, so it is recycled here.
        val canvas = try {
            surface.lockCanvas(null)
        } catch (_: IllegalArgumentException) {
            bitmap.recycle()
            return
        } catch (_: IllegalStateException) {
            bitmap.recycle()
            return
        }
        try {
            // Scale to the whole surface, ignoring aspect ratio.
            canvas.drawBitmap(
                bitmap,
                null,
                Rect(0, 0, canvas.width, canvas.height),
                paint,
            )
        } finally {
            // Unlocked in finally so a throwing draw cannot leave the surface locked.
            surface.unlockCanvasAndPost(canvas)
        }

        stats.rendered++
        val latencyMicros = SystemClock.elapsedRealtimeNanos() / 1_000L - waiting.arrivedMicros
        // Integer division truncates, so 12_999 µs reports 12 ms.
        stats.latencyMillis = latencyMicros / 1_000L
        if (stats.latencyMillis > stats.maxLatencyMillis) stats.maxLatencyMillis = stats.latencyMillis
        if (stats.decoder == null) stats.decoder = "JPEG (BitmapFactory)"

        // Swapped under lastLock so capture never compresses a recycled bitmap.
        synchronized(lastLock) {
            last?.recycle()
            last = bitmap
        }
    }

    private class Waiting(val jpeg: ByteArray, val arrivedMicros: Long)
}
