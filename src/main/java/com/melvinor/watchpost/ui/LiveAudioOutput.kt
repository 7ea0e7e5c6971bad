package com.melvinor.watchpost.ui

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build

import com.melvinor.watchpost.core.AudioPacket
import com.melvinor.watchpost.core.G711

/** Plays decoded live audio packets through an [AudioTrack]. */
class LiveAudioOutput {
    private var track: AudioTrack? = null
    private var rate = 0
    /** Whether `play()` was called on the current track. */
    private var playing = false
    private var underruns = 0
    private var closed = false
    /** Written after an underrun so the track builds up a cushion again. */
    private var silence = ShortArray(0)
    /** Track volume, also applied to tracks opened later. */
    var volume: Float = 1f
        set(value) {
            field = value
            // The value is stored even after close, but the track is touched only under the lock
            // while not closed, so a released track is never used.
            synchronized(this) { if (!closed) track?.setVolume(value) }
        }

    fun push(packet: AudioPacket) {
        // Decode outside the lock.
        val s = G711.samples(packet.payload, packet.codec)
        synchronized(this) {
            if (closed) return
            try {
                // A rate change releases the old track and builds a new one, which starts
                // unplayed.
                if (track == null || rate != packet.sampleRate) open(packet.sampleRate)
                val t = track ?: return
                // Start on the first packet and take the current underrun count as baseline.
                if (!playing) {
                    playing = true
                    t.play()
                    underruns = t.underrunCount
                }
                // underrunCount is cumulative, so only a change since the last seen count means a
                // new underrun.
                val count = t.underrunCount
                if (count != underruns) {
                    underruns = count
                    // Refill with silence after an underrun.
                    t.write(silence, 0, silence.size, AudioTrack.WRITE_BLOCKING)
                }
                // The write blocks while the lock is held, so close() and volume changes wait for
                // it.
                t.write(s, 0, s.size, AudioTrack.WRITE_BLOCKING)
            } catch (_: IllegalStateException) {
                // Track in an invalid state: drop this packet.
            }
        }
    }

    /** Replaces the current track with one playing at [newRate]. */
    private fun open(newRate: Int) {
        release(track)
        val format = AudioFormat.Builder()
            .setSampleRate(newRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        val minimum = AudioTrack.getMinBufferSize(
            newRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // Cushion = the silence written after an underrun.
        silence = ShortArray((newRate * CUSHION_SECONDS).toInt())
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(
                maxOf(minimum, (newRate * BUFFER_SECONDS).toInt() * 2)
            )
            .build()
        // Don't start playback until a cushion of audio is buffered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The threshold is capped so it never exceeds the track's buffer.
            t.setStartThresholdInFrames(minOf(silence.size, t.bufferSizeInFrames))
        }
        t.setVolume(volume)
        track = t
        rate = newRate
        // The next push calls play() and takes a fresh underrun baseline.
        playing = false
    }

    /** Stops and releases [old], if any. */
    private fun release(old: AudioTrack?) {
        if (old == null) return
        try {
            // Stop and drop queued audio before releasing.
            old.pause()
            old.flush()
        } catch (_: IllegalStateException) {
        }
        // Runs even when pause or flush threw.
        old.release()
    }

    /** Releases the track; later pushes are ignored. */
    fun close() {
        synchronized(this) {
            if (closed) return
            // Set before releasing, so pushes and volume changes that follow skip the track.
            closed = true
            release(track)
            track = null
        }
    }

    private companion object {
        /** Silence written after an underrun, in seconds. */
        const val CUSHION_SECONDS = 0.2

        /** Track buffer length, in seconds. */
        const val BUFFER_SECONDS = 0.6
    }
}
