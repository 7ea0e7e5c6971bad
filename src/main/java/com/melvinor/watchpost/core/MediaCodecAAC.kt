/*
 * Wraps the platform AAC-LC encoder for mono 16-bit PCM at the given sample rate and 32 kbit/s.
 * encode splits the PCM into chunks that fit each input buffer, stamps each chunk with a
 * presentation time taken from a running sample count, and collects whatever frames are ready
 * after each chunk. finish queues one end-of-stream marker and drains until the codec reports it.
 * Both rely on drain, which copies frame bytes out and hands every output buffer back. close stops
 * and releases the codec.
 */
package com.melvinor.watchpost.core

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteOrder

/** [AACEncoder] backed by the platform's AAC-LC codec (MediaCodec). */
internal class MediaCodecAAC @Throws(IOException::class) constructor(private val sampleRate: Int) : AACEncoder {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    private val info = MediaCodec.BufferInfo()
    /**
     * Running total of queued PCM samples, the basis for every presentation timestamp.
     */
    private var samples = 0L
    private var ended = false

    override var priming: Int = 0
        private set

    init {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        }
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (e: Exception) {
            // The constructor throws, so no caller ever holds an instance to close; the codec is
            // released here instead.
            codec.release()
            throw e
        }
    }

    override fun encode(pcm: ShortArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < pcm.size) {
            val index = codec.dequeueInputBuffer(10_000L)
            if (index < 0) {
                // No input buffer came free within 10 ms: drain output so one can free up, then
                // retry at the same offset.
                drain(out, 0L)
                continue
            }
            val input = codec.getInputBuffer(index)!!.apply { clear() }
            // Each sample takes two bytes, so a buffer with 16,384 bytes remaining takes at most
            // 8,192 samples; longer arrays span several buffers.
            val count = minOf(pcm.size - offset, input.remaining() / 2)
            input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, offset, count)
            // Microseconds from the sample count: at 16,000 Hz, 8,000 samples already queued give
            // a pts of 500,000.
            val pts = samples * 1_000_000L / sampleRate
            codec.queueInputBuffer(index, 0, count * 2, pts, 0)
            samples += count
            offset += count
            drain(out, 0L)
        }
        return out
    }

    override fun finish(): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        // Later calls return an empty list, so end-of-stream is queued only once.
        if (ended) return out
        ended = true
        while (true) {
            val index = codec.dequeueInputBuffer(10_000L)
            if (index >= 0) {
                val pts = samples * 1_000_000L / sampleRate
                codec.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                break
            }
            // No input buffer free: drain output so one frees up.
            drain(out, 0L)
        }
        // Drain to end-of-stream, bounded so a stuck codec can never hang the caller.
        repeat(300) { if (drain(out, 10_000L)) return out }
        return out
    }

    /** Pull every encoded frame currently available. Returns true once end-of-stream is seen. */
    private fun drain(out: MutableList<ByteArray>, timeoutUs: Long): Boolean {
        while (true) {
            // encode passes a zero timeout, so this returns at once when nothing is ready; finish
            // waits up to 10 ms per poll.
            val index = codec.dequeueOutputBuffer(info, timeoutUs)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return false
                index >= 0 -> {
                    val buffer = codec.getOutputBuffer(index)!!
                    // Skip codec-config buffers; only encoded frames are returned.
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (!isConfig && info.size > 0) {
                        val frame = ByteArray(info.size)
                        // Copy exactly info.size bytes, starting at info.offset.
                        buffer.position(info.offset)
                        buffer.get(frame)
                        out.add(frame)
                    }
                    // Skipped buffers are also handed back.
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                }
                // Format or buffer changes: keep polling.
                else -> Unit
            }
        }
    }

    override fun close() {
        try {
            // An exception from stop is ignored so that release still runs.
            codec.stop()
        } catch (_: Exception) {
        }
        codec.release()
    }
}
