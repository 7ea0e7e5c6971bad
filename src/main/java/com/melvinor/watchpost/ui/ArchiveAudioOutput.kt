/*
 * Plays 16-bit mono PCM at 8000 Hz by passing queued chunks to a streaming AudioTrack from a
 * background daemon thread. Callers add chunks with write. The pump thread takes the front chunk
 * and writes as much as the track accepts without blocking, with offset recording its progress.
 * One lock guards the queue, offset, flags and every track call, and notifyAll wakes the pump
 * after new data, state changes and close. The setters turn play/pause and speed into track calls.
 * Flush drops pending audio, and close stops the pump and releases the track.
 */
package com.melvinor.watchpost.ui

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams

import java.util.ArrayDeque

/** mirrors the play-back toggle and time-stretch speed onto the audio track */
class ArchiveAudioOutput {
    private val track: AudioTrack
    /**
     * Chunks waiting to be written. Only the front chunk may be partly written, and offset tracks
     * how far.
     */
    private val queue = ArrayDeque<ShortArray>()
    private val lock = Object()
    private var offset = 0 // samples already written of the front chunk
    private var wantsToRun = false
    private var currentSpeed = 1.0
    /**
     * Once set, write, flush and both setters return early, and the pump loop exits.
     */
    private var closed = false

    init {
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        val channels = AudioFormat.CHANNEL_OUT_MONO
        val minBuffer = AudioTrack.getMinBufferSize(8000, channels, encoding)
        // at least one second of 16-bit mono audio
        val buffer = maxOf(minBuffer, bufferSamples * 2)
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(8000)
                    .setEncoding(encoding)
                    .setChannelMask(channels)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(buffer)
            .build()
        // The pump starts here and waits on the lock until the first chunk arrives. Being a
        // daemon, it never keeps the process alive.
        Thread({ pump() }, "archive-audio").apply {
            isDaemon = true
            start()
        }
    }

    var running: Boolean
        get() = synchronized(lock) { wantsToRun }
        set(value) {
            synchronized(lock) {
                // Repeated values are ignored, so play or pause is only called on a real change.
                if (closed || wantsToRun == value) return
                wantsToRun = value
                try {
                    if (value) track.play() else track.pause()
                } catch (_: IllegalStateException) {}
                lock.notifyAll() // wake the pump thread
            }
        }

    var speed: Double
        get() = synchronized(lock) { currentSpeed }
        set(value) {
            synchronized(lock) {
                // Equal speeds return without touching the track. A speed the track rejects is
                // still stored in currentSpeed, so setting that same value again does nothing.
                if (closed || currentSpeed == value) return
                currentSpeed = value
                try {
                    track.playbackParams = PlaybackParams()
                        .setSpeed(value.toFloat())
                        .setPitch(1.0f) // keep pitch constant (time-stretch)
                    if (!wantsToRun) track.pause() // setting params can kick play
                } catch (_: IllegalArgumentException) {
                    // unsupported params
                } catch (_: IllegalStateException) {
                }
            }
        }

    fun write(samples: ShortArray) {
        if (samples.isEmpty()) return
        synchronized(lock) {
            if (closed) return
            queue.addLast(samples)
            lock.notifyAll()
        }
    }

    /** drops pending audio, keeps the running state */
    fun flush() {
        synchronized(lock) {
            if (closed) return
            queue.clear()
            // Offset indexed the front chunk that was just cleared, so it must restart at zero.
            offset = 0
            try {
                track.pause()
                track.flush()
                // The track is paused before flushing. Playback resumes only if running is on.
                if (wantsToRun) track.play()
            } catch (_: IllegalStateException) {}
        }
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            queue.clear()
            lock.notifyAll()
            try {
                track.pause()
                track.flush()
            } catch (_: IllegalStateException) {}
            // This runs under the lock after closed is set. The pump can only wake once the lock
            // is free, so it sees closed and exits instead of writing to a released track.
            track.release()
        }
    }

    private fun pump() {
        synchronized(lock) {
            while (!closed) {
                val chunk = queue.peekFirst()
                if (chunk == null) {
                    // Waiting releases the lock, which lets write, the setters and close run while
                    // the queue is empty.
                    lock.wait()
                    continue
                }
                val written = try {
                    track.write(chunk, offset, chunk.size - offset,
                        AudioTrack.WRITE_NON_BLOCKING)
                } catch (_: IllegalStateException) {
                    -1 // track released under us
                }
                // A negative result drops the whole chunk rather than retrying it.
                if (written < 0) {
                    queue.pollFirst()
                    offset = 0
                    continue
                }
                offset += written
                // For example, a 1000-sample chunk written as 600 then 400 reaches offset 1000 and
                // is removed.
                if (offset >= chunk.size) {
                    queue.pollFirst()
                    offset = 0
                } else {
                    // This timed wait gives the track 20 ms to drain. It also ends early on
                    // notifyAll.
                    lock.wait(20) // track buffer full: don't spin
                }
            }
        }
    }

    private companion object {
        const val bufferSamples = 8000 // ~1 s at 8 kHz
    }
}
