/*
 * Turns a stream of camera frames into a playable MP4 by writing sample data straight to disk and
 * building the index at the end. `append` holds frames in `lookahead` until it can decide whether
 * there is an audio track, then `write` sends them on: video becomes length-prefixed NALU samples
 * and A-law audio is buffered in `pending` and flushed as AAC frames or raw chunks. Each sample's
 * file offset, size and duration goes into a `Track`, and `finish` turns those tables into `moov`.
 * Two clocks, `ticks` at 90 kHz and `audioSamples` at 8 kHz, place video and audio on one
 * timeline. Call `append` any number of times, then exactly one of `finish` or `cancel`.
 */
package com.melvinor.watchpost.core

import kotlin.math.roundToLong

/**
 * Remuxes Xiongmai frames into an ISO BMFF file.
 *
 * Frames are held back until A-law audio shows up or two seconds of video have gathered, so
 * the file is created knowing whether it gets an audio track. After that, samples are written
 * as they arrive; only the sample tables are buffered. `finish` appends the `moov` and patches
 * the media data size. A-law audio is re-encoded to AAC, or stored as A-law when there is no
 * encoder; gaps in it are filled with silence.
 */
class MP4Writer(
    val path: String,
    private val open: () -> MediaFile,
    private val makeAAC: () -> AACEncoder?,
) {
    /** Writes through the platform's file and AAC encoder. */
    constructor(path: String) : this(path, { PlatformFiles.create(path) }, { PlatformAAC.encoder(audioRate) })

    /**
     * Null until the first usable video sample arrives; once set, frames bypass `lookahead` and go
     * straight to disk.
     */
    private var file: MediaFile? = null
    private var codec = VideoCodec.H264
    /**
     * Only the first SPS, PPS and VPS seen are kept; later copies are ignored, and these copies
     * feed `avcC` or `hvcC`.
     */
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var vps: ByteArray? = null
    /**
     * Each video sample gets its own chunk, and sync samples are recorded in `keys`.
     */
    private val video = Track(video = true, chunked = false)
    /**
     * Always starts with an I-frame, because P-frames and audio are only accepted once something
     * is already held.
     */
    private val lookahead = mutableListOf<XiongmaiFrame>()

    var framesWritten = 0
        private set

    /** Video clock in 90 kHz ticks: where the next picture goes when frames carry no offset. */
    private var ticks = 0L
    /**
     * Tick of the last written picture; -1 means no picture yet, which also keeps the first timed
     * frame from setting `step`.
     */
    private var lastPicture = -1L
    /**
     * Expected gap to the next picture, starting at 90000 / 25.
     */
    private var step = 3600L
    /** The video tick and camera offset of the current segment's first timed frame.
     * Cleared by `beginSegment`. */
    private var segment: Pair<Long, Double>? = null
    /**
     * Sets the lookahead limit (fps * 2 video frames) and the step for untimed frames; only
     * positive I-frame values replace it.
     */
    private var fps = 25
    /**
     * Set only while frames are held back; `start` reads it to decide whether an audio track
     * exists, so audio never creates a track after the file is open.
     */
    private var sawAudio = false

    private var audio: AudioTrack? = null
    /** Audio clock in 8 kHz samples. */
    private var audioSamples = 0L

    /**
     * Lets `cancel` do nothing after `finish` or a previous `cancel`.
     */
    private var finished = false

    sealed class WriterError(message: String) : Exception(message) {
        class Failed(val reason: String) : WriterError("MP4 write failed: $reason")
        class NoVideo : WriterError("no video frames to write")
    }

    /**
     * Parallel per-chunk lists: `samples` holds chunk offsets, `perChunk` the sample count of each
     * chunk, and `keys` the 1-based numbers of sync samples, as `stss` expects.
     */
    private class Track(video: Boolean = false, val chunked: Boolean = false) {
        val samples = ArrayList<Long>()
        val sizes = ArrayList<Int>()
        val durations = ArrayList<Long>()
        val keys: ArrayList<Int>? = if (video) ArrayList() else null
        val perChunk = ArrayList<Int>()
        var sampleCount = 0L

        /**
         * One sample per chunk, so `samples.size` right after the add is this sample's 1-based
         * number.
         */
        fun add(offset: Long, size: Int, key: Boolean) {
            samples.add(offset)
            sizes.add(size)
            perChunk.add(1)
            sampleCount++
            if (key) keys?.add(samples.size)
        }

        /** A run of raw samples in one chunk. */
        fun addChunk(offset: Long, count: Int) {
            // A size of 1 per sample holds because each A-law sample is one byte, so `stsz` can
            // write one uniform size.
            samples.add(offset)
            sizes.add(1)
            perChunk.add(count)
            sampleCount += count
        }
    }

    /**
     * With no encoder the track is chunked raw A-law; `pending` collects A-law bytes until a
     * flush.
     */
    private class AudioTrack(val aac: AACEncoder?) {
        val track = Track(video = false, chunked = aac == null)
        var pending = ByteArrayBuilder()
    }

    val hasAudio: Boolean get() = audio != null

    val dimensions: PictureSize?
        get() = sps?.let { PictureSize.of(codec, it) }

    /** Seconds of footage written so far. */
    val duration: Double get() = maxOf(ticks / 90_000.0, audioSamples / 8_000.0)

    /** Offset of the `mdat` box, right after the 24-byte `ftyp`. */
    private val mdatStart: Long get() = 24L
    /**
     * Bytes written so far, which is also the file offset of the next `put`.
     */
    private var written = 0L

    /** Starts a new segment: the audio is padded with silence up to the video clock, and the
     * next timed frame sets the segment's clock anew. */
    fun beginSegment() {
        // Converts the video clock to audio samples: 270000 ticks is 24000 samples, so an audio
        // clock at 20000 gets 4000 samples of silence.
        val clock = maxOf(audioSamples, ticks * audioRate / 90_000)
        audio?.let { if (file != null) silence(it, clock - audioSamples) }
        audioSamples = clock
        segment = null
    }

    fun append(frame: XiongmaiFrame) {
        // Once the file is open, nothing is held back.
        if (file != null) { write(frame); return }

        when (frame.kind) {
            XiongmaiFrame.Kind.IFrame -> lookahead += frame
            // P-frames and audio that come before the first I-frame are dropped, as is non-A-law
            // audio.
            XiongmaiFrame.Kind.PFrame -> if (lookahead.isNotEmpty()) lookahead += frame
            XiongmaiFrame.Kind.Audio -> if (lookahead.isNotEmpty() && isALaw(frame)) {
                sawAudio = true
                lookahead += frame
            }
            XiongmaiFrame.Kind.Info -> {}
        }
        // At the default 25 fps this flushes after 50 video frames. If no flushed frame produces a
        // sample, `file` stays null and holding starts over with `lookahead` empty.
        if (sawAudio || lookahead.count { it.isVideo } >= fps * 2) flushLookahead()
    }

    fun finish() {
        // Writes whatever is still held, for recordings shorter than the lookahead limit.
        if (file == null) flushLookahead()
        val out = file ?: throw WriterError.NoVideo()
        // Throws `NoVideo` when no video sample was ever produced.
        if (video.samples.isEmpty()) throw WriterError.NoVideo()

        // `flush = true` also drains the encoder's buffered tail.
        audio?.let { flushAudio(it, flush = true) }
        // The final sample lasts one step.
        video.durations += ticks - lastPicture
        // `moov` goes after the media data, at the current end of file.
        out.write(moov())

        // Offset 32 is the 64-bit largesize that follows the size value 1 and `mdat`. The value
        // counts from `mdat`'s start, so its 16-byte header is included: 1000040 bytes written
        // gives 1000016.
        out.writeAt(mdatStart + 8, u64(written - mdatStart))
        out.close()

        audio?.aac?.close()
        finished = true
    }

    /** Discards a partial file. */
    fun cancel() {
        if (finished) return
        finished = true
        audio?.aac?.close()
        file?.let {
            try { it.close() } catch (_: Exception) { }
            // The partial file is removed only if it was created.
            PlatformFiles.remove(path)
        }
    }

    private fun flushLookahead() {
        // Copies and empties `lookahead` before writing, so the held frames are written once.
        val held = lookahead.toList()
        lookahead.clear()
        for (frame in held) write(frame)
    }

    private fun write(frame: XiongmaiFrame) {
        when (frame.kind) {
            XiongmaiFrame.Kind.IFrame, XiongmaiFrame.Kind.PFrame -> {
                if (frame.kind == XiongmaiFrame.Kind.IFrame) {
                    // Codec and frame rate come only from I-frames; a zero or missing fps keeps
                    // the old value.
                    frame.codec?.let { codec = it }
                    frame.fps?.takeIf { it > 0 }?.let { fps = it }
                }

                // Untimed frames are placed at the running clock.
                var at = ticks
                frame.offset?.let { offset ->
                    val base = segment ?: (ticks to offset).also { segment = it }
                    // For example, with base (180000, 10.0) an offset of 10.04 gives 183600. The
                    // floor of lastPicture + 1 keeps picture times strictly increasing.
                    at = maxOf(lastPicture + 1, base.first +
                            ((offset - base.second) * 90_000).roundToLong())
                }
                // Frames without a picture NALU, or seen before all parameter sets, are dropped
                // and leave the clocks unchanged.
                val sample = sample(frame.nalus) ?: return

                // The file opens on the first real sample, by which time `sawAudio` is final.
                if (file == null) start()
                // A sample's duration is known once the next one arrives.
                if (video.samples.isNotEmpty()) video.durations += at - lastPicture
                video.add(put(sample), sample.size, frame.kind == XiongmaiFrame.Kind.IFrame)
                framesWritten++
                if (frame.offset == null) step = 90_000L / fps
                else if (lastPicture >= 0 && at - lastPicture < 90_000) step = at - lastPicture
                lastPicture = at
                // The next untimed frame, and `finish`, use one step past this picture.
                ticks = at + step
            }
            XiongmaiFrame.Kind.Audio -> {
                // Without an audio track, audio frames are dropped.
                val track = audio ?: return
                if (!isALaw(frame)) return
                var payload = frame.payload
                frame.offset?.let { offset ->
                    val base = segment ?: return  // no video has set this segment's clock yet
                    // Audio position on the 8 kHz clock: with base (180000, 10.0), an offset of
                    // 10.5 gives 16000 + 4000 = 20000.
                    val at = base.first * audioRate / 90_000 +
                            ((offset - base.second) * audioRate).roundToLong()
                    // Gaps of more than 80 samples (10 ms) are filled with silence.
                    if (at > audioSamples + 80) {
                        silence(track, at - audioSamples)
                        audioSamples = at
                    } else if (at < audioSamples) {
                        // Drops the part the audio clock already covers.
                        payload = payload.copyOfRange(minOf(payload.size, (audioSamples - at).toInt()), payload.size)
                    }
                }
                track.pending.append(payload)
                // One A-law byte is one sample, so the clock advances by the payload size.
                audioSamples += payload.size
                // Flushes once half a second of samples is pending.
                if (track.pending.size >= audioChunk) flushAudio(track, flush = false)
            }
            XiongmaiFrame.Kind.Info -> {}
        }
    }

    /** Converts a frame's Annex-B NALUs to length-prefixed samples, capturing parameter sets. */
    private fun sample(nalus: List<ByteArray>): ByteArray? {
        val picture = mutableListOf<ByteArray>()
        for (nalu in nalus) {
            if (nalu.isEmpty()) continue
            when (codec) {
                // The H.264 NAL type is the low 5 bits of the first byte.
                VideoCodec.H264 -> when (u8(nalu, 0) and 0x1F) {
                    7 -> if (sps == null) sps = nalu
                    8 -> if (pps == null) pps = nalu
                    9 -> {}
                    else -> picture += nalu
                }
                // The H.265 NAL type is bits 1 to 6 of the first byte.
                VideoCodec.H265 -> when ((u8(nalu, 0) shr 1) and 0x3F) {
                    32 -> if (vps == null) vps = nalu
                    33 -> if (sps == null) sps = nalu
                    34 -> if (pps == null) pps = nalu
                    35 -> {}
                    else -> picture += nalu
                }
                VideoCodec.Jpeg -> {}
            }
        }
        // H.265 also needs a VPS before any sample is written.
        if (sps == null || pps == null || (codec != VideoCodec.H264 && vps == null) || picture.isEmpty()) {
            return null
        }
        // Each NALU gets a 4-byte big-endian length prefix.
        val out = ByteArray(picture.sumOf { it.size + 4 })
        // For example, NALUs of 10 and 20 bytes give a 38-byte sample.
        var at = 0
        for (nalu in picture) {
            u32(nalu.size.toLong()).copyInto(out, at)
            nalu.copyInto(out, at + 4)
            at += nalu.size + 4
        }
        return out
    }

    private fun start() {
        val out = try {
            open()
        } catch (e: Exception) {
            // Any failure to open is reported as `Failed` with the cause's message.
            throw WriterError.Failed(e.message ?: "cannot create the file")
        }
        file = out

        // Builds the 24-byte `ftyp` that `mdatStart` relies on.
        put(Box.build {
            box("ftyp") {
                fourcc("mp42")
                u32(0)
                fourcc("isom")
                fourcc("mp42")
            }
        })
        // 'mdat' with a 64-bit size placeholder, patched at finish.
        put(u32(1) + "mdat".encodeToByteArray() + u64(0))

        // A null from `makeAAC` means the audio is stored as raw A-law.
        if (sawAudio) audio = AudioTrack(makeAAC())
    }

    /**
     * Returns the file offset at which the bytes begin; `file` must already be open.
     */
    private fun put(bytes: ByteArray): Long {
        val offset = written
        file!!.write(bytes)
        written += bytes.size
        return offset
    }

    /** Pads the gap between the audio clock and the next audio frame with silence. */
    private fun silence(audio: AudioTrack, samples: Long) {
        // A-law silence is 0xD5.
        var remaining = samples
        while (remaining > 0) {
            // Pads in pieces of at most `audioChunk` and flushes each full chunk; a zero or
            // negative count adds nothing.
            val count = minOf(remaining, audioChunk.toLong()).toInt()
            audio.pending.append(ByteArray(count) { 0xD5.toByte() })
            remaining -= count
            if (audio.pending.size >= audioChunk) flushAudio(audio, flush = false)
        }
    }

    private fun flushAudio(audio: AudioTrack, flush: Boolean) {
        // `pending` is replaced before encoding, so the next bytes start a fresh buffer.
        val pending = audio.pending.toByteArray()
        audio.pending = ByteArrayBuilder()

        val encoder = audio.aac
        if (encoder == null) {
            if (pending.isEmpty()) return
            // The whole buffer becomes one chunk with one sample per byte.
            audio.track.addChunk(put(pending), pending.size)
            return
        }

        // Decodes each A-law byte to 16-bit PCM through the `G711.alaw` table, indexed by its
        // unsigned value.
        val pcm = ShortArray(pending.size) { G711.alaw[u8(pending, it)] }
        val frames = encoder.encode(pcm).toMutableList()
        if (flush) frames += encoder.finish()
        for (frame in frames) {
            val offset = put(frame)
            audio.track.add(offset, frame.size, key = false)
            // Each AAC frame covers 1024 samples on the 8 kHz media clock.
            audio.track.durations += aacFrame.toLong()
        }
    }

    private fun moov(): ByteArray {
        // Falls back to 0×0 when the SPS gives no size.
        val size = dimensions ?: PictureSize(0, 0)
        val videoMedia = video.durations.sum()
        val audio = this.audio
        // Movie time is in milliseconds: 900000 ticks is 10000 and 84000 audio samples is 10500,
        // so the movie lasts 10500.
        val movieDuration = maxOf(videoMedia * movieScale / 90_000, movieScale * audioSamples / audioRate)

        return Box.build {
            box("moov") {
                // Version 1 widens the time fields when the duration does not fit 32 bits.
                fullBox("mvhd", if (movieDuration > 0xFFFFFFFFL) 1 else 0, 0) { v ->
                    times(v, movieScale, movieDuration)
                    u32(0x00010000)
                    u16(0x0100)
                    u16(0)
                    u32(0); u32(0)
                    matrix()
                    repeat(6) { u32(0) }
                    // The next free track ID.
                    u32(if (audio != null) 3L else 2L)
                }

                trak(1, videoMedia * movieScale / 90_000, size, null) {
                    mdia(90_000, videoMedia, "vide", "VideoHandler") {
                        fullBox("vmhd", 0, 1) { repeat(4) { u16(0) } }
                        stbl(video) { videoEntry(size) }
                    }
                }
                if (audio != null) {
                    val aac = audio.aac
                    // The AAC length counts whole 1024-sample frames, priming included, so it can
                    // exceed `audioSamples`; raw A-law length is just the sample count.
                    val length = if (aac != null) audio.track.durations.sum() else audioSamples
                    // (media start, duration): playback starts after `priming` samples and lasts
                    // `audioSamples` in milliseconds.
                    val edit = if (aac != null) {
                        aac.priming.toLong() to (audioSamples * movieScale / audioRate)
                    } else null

                    trak(2, audioSamples * movieScale / audioRate, null, edit) {
                        mdia(audioRate, length, "soun", "SoundHandler") {
                            fullBox("smhd", 0, 0) { u16(0); u16(0) }
                            stbl(audio.track) {
                                if (aac != null) mp4a() else alaw()
                            }
                        }
                    }
                }
            }
        }
    }

    // ── Box helpers ──

    private fun Box.trak(id: Int, duration: Long, size: PictureSize?, edit: Pair<Long, Long>?, body: Box.() -> Unit) {
        box("trak") {
            // Flags 3 mark the track as enabled and in the movie.
            fullBox("tkhd", if (duration > 0xFFFFFFFFL) 1 else 0, 0x000003) { v ->
                if (v == 1) { u64v(0); u64v(0) } else { u32(0); u32(0) }
                u32(id.toLong())
                u32(0)
                if (v == 1) u64v(duration) else u32(duration)
                u32(0); u32(0)
                u16(0)
                u16(0)
                // Volume 1.0 for the audio track, 0 for video.
                u16(if (size == null) 0x0100 else 0)
                u16(0)
                matrix()
                // Width and height are 16.16 fixed point.
                u32((size?.width ?: 0).toLong() shl 16)
                u32((size?.height ?: 0).toLong() shl 16)
            }
            // The edit starts the media after the encoder's priming samples.
            if (edit != null) box("edts") {
                fullBox("elst", 0, 0) {
                    // One entry, giving the duration in movie units, the media start time in media
                    // units, and a rate of 1.0.
                    u32(1)
                    u32(edit.second)
                    u32(edit.first)
                    u16(1)
                    u16(0)
                }
            }
            body()
        }
    }

    private fun Box.mdia(scale: Int, duration: Long, handler: String, name: String, body: Box.() -> Unit) {
        box("mdia") {
            fullBox("mdhd", if (duration > 0xFFFFFFFFL) 1 else 0, 0) { v ->
                times(v, scale.toLong(), duration)
                u16(0x55C4) // "und"
                u16(0)
            }
            fullBox("hdlr", 0, 0) {
                u32(0)
                fourcc(handler)
                u32(0); u32(0); u32(0)
                // The handler name is null-terminated.
                bytes((name.encodeToByteArray() + byteArrayOf(0)))
            }
            box("minf") { body() }
        }
    }

    private fun Box.stbl(track: Track, stsdBody: Box.() -> Unit) {
        // dref: one self-contained entry.
        box("dinf") {
            fullBox("dref", 0, 0) {
                u32(1)
                // Flag 1 means the media is in this same file.
                fullBox("url ", 0, 1) { }
            }
        }
        box("stbl") {
            fullBox("stsd", 0, 0) { u32(1); stsdBody() }

            fullBox("stts", 0, 0) {
                // Raw A-law is one run with a delta of 1 tick per sample. Otherwise durations are
                // run-length coded: [3600, 3600, 3000] gives (2, 3600), (1, 3000).
                val deltas = if (track.chunked) listOf((track.sampleCount.toInt() to 1L))
                else runs(track.durations)
                u32(deltas.size.toLong())
                for ((count, delta) in deltas) { u32(count.toLong()); u32(delta) }
            }
            track.keys?.let { keys ->
                // Omitted when every sample is a sync point.
                if (keys.size < track.samples.size) {
                    fullBox("stss", 0, 0) {
                        u32(keys.size.toLong())
                        keys.forEach { u32(it.toLong()) }
                    }
                }
            }
            fullBox("stsz", 0, 0) {
                // Chunked A-law sizes are all 1, so one size and the sample count are written;
                // other tracks list every size.
                val uniform = track.sizes.distinct().singleOrNull()
                if (uniform != null && track.chunked) {
                    u32(uniform.toLong()); u32(track.sampleCount)
                } else {
                    u32(0)
                    u32(track.sizes.size.toLong())
                    track.sizes.forEach { u32(it.toLong()) }
                }
            }
            fullBox("stsc", 0, 0) {
                val runs = mutableListOf<Pair<Int, Int>>()
                // Adds an entry only when the samples per chunk change: [4000, 4000, 1200] gives
                // (1, 4000), (3, 1200), all with sample description 1.
                for ((i, count) in track.perChunk.withIndex()) {
                    if (runs.lastOrNull()?.second != count) runs += (i + 1) to count
                }
                u32(runs.size.toLong())
                for ((first, per) in runs) { u32(first.toLong()); u32(per.toLong()); u32(1) }
            }
            // Switches to 64-bit offsets if any chunk starts beyond 4 GiB.
            val big = track.samples.any { it > 0xFFFFFFFFL }
            fullBox(if (big) "co64" else "stco", 0, 0) {
                u32(track.samples.size.toLong())
                for (offset in track.samples) if (big) u64v(offset) else u32(offset)
            }
        }
    }

    private fun Box.videoEntry(size: PictureSize) = box(
        if (codec == VideoCodec.H264) "avc1" else "hvc1"
    ) {
        // Reserved bytes, then data reference index 1.
        repeat(6) { u8(0) }
        u16(1)
        repeat(4) { u32(0) }
        u16(size.width)
        u16(size.height)
        // 72 dpi in 16.16 fixed point, horizontal and vertical.
        u32(0x00480000)
        u32(0x00480000)
        u32(0)
        u16(1)
        repeat(32) { u8(0) } // compressor name
        // 24-bit depth and a pre-defined value of -1.
        u16(0x0018)
        u16(0xFFFF)
        if (codec == VideoCodec.H264) avcC() else hvcC()
    }

    private fun Box.avcC() {
        val sps = sps!!
        val pps = pps!!
        box("avcC") {
            u8(1)
            // Profile, compatibility and level come from the SPS bytes after its NAL header.
            u8(u8(sps, 1))
            u8(u8(sps, 2))
            u8(u8(sps, 3))
            u8(0xFF) // 4-byte NALU lengths
            // Reserved bits plus a count of one SPS.
            u8(0xE1)
            u16(sps.size)
            bytes(sps)
            u8(1)
            u16(pps.size)
            bytes(pps)
        }
    }

    /** A minimal HEVCDecoderConfigurationRecord. */
    private fun Box.hvcC() {
        val sps = sps!!
        // Reads the SPS after its two-byte H.265 NAL header.
        val rbsp = H264SPS.unescaped(sps, 2)
        // The first payload byte holds the VPS id (4 bits), max_sub_layers_minus1 (3 bits) and the
        // temporal-id nesting flag (1 bit).
        val temporalLayers = (u8(rbsp, 0) shr 1) and 0x07
        val nesting = u8(rbsp, 0) and 0x01
        box("hvcC") {
            u8(1)
            // Profile, tier and level bytes, taken from the SPS and zero-padded past its end.
            repeat(12) { i -> u8(if (1 + i < rbsp.size) u8(rbsp, 1 + i) else 0) }
            u16(0xF000)
            u8(0xFC)
            u8(0xFD)
            u8(0xF8)
            u8(0xF8)
            u16(0)
            // Sub-layer count, the nesting flag, and lengthSizeMinusOne 3 to match the 4-byte
            // prefixes.
            u8(((temporalLayers + 1) shl 3) or (nesting shl 2) or 0x03)
            val arrays = listOf(32 to vps!!, 33 to sps, 34 to pps!!)
            u8(arrays.size)
            for ((type, nalu) in arrays) {
                // 0x80 sets array_completeness; one NALU follows for each type.
                u8(0x80 or type)
                u16(1)
                u16(nalu.size)
                bytes(nalu)
            }
        }
    }

    /**
     * Sample entry with one channel, a 16 sample-size field, and an 8000 Hz rate in 16.16 fixed
     * point.
     */
    private fun Box.alaw() = box("alaw") {
        repeat(6) { u8(0) }
        u16(1)
        u32(0); u32(0)
        u16(1)
        u16(16)
        u16(0); u16(0)
        u32(8_000L shl 16)
    }

    private fun Box.mp4a() = box("mp4a") {
        repeat(6) { u8(0) }
        u16(1)
        u32(0); u32(0)
        u16(1)
        u16(16)
        u16(0); u16(0)
        u32(8_000L shl 16)
        esds()
    }

    private fun Box.esds() {
        // 8000 is at index 11 in `aacRates`.
        val rate = aacRates.indexOf(audioRate)
        // AudioSpecificConfig: AAC-LC, sampling-frequency index, one channel.
        val config = byteArrayOf(((rate shr 1) or 0x10).toByte(), (((rate and 1) shl 7) or 8).toByte())
        // MPEG-4 descriptors: ESDescriptor { DecoderConfig { DecoderSpecificInfo }, SLConfig }.
        fullBox("esds", 0, 0) {
            // The length 23 + config counts ES_ID and flags (3), the DecoderConfig tag and length
            // (2), its body (15 + config) and the SLConfig (3).
            u8(3)
            u8(config.size + 23)
            u16(0)
            u8(0)
            u8(4)
            u8(config.size + 15)
            u8(0x40) // AAC
            u8(0x15) // audio stream
            u8(0); u16(0)
            // Maximum and average bitrate, both 32000.
            u32(32_000); u32(32_000)
            u8(5)
            u8(config.size)
            bytes(config)
            // SLConfig descriptor, length 1, predefined value 2.
            u8(6)
            u8(1)
            u8(2)
        }
    }

    /**
     * Creation and modification times are 0; version 1 widens them and the duration to 64 bits.
     */
    private fun Box.times(version: Int, scale: Long, duration: Long) {
        if (version == 1) {
            u64v(0); u64v(0); u32(scale); u64v(duration)
        } else {
            u32(0); u32(0); u32(scale); u32(duration)
        }
    }

    private fun Box.matrix() {
        // Identity transform in 16.16 fixed point, with 2.30 for the last entry.
        for (m in longArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)) u32(m)
    }

    companion object {
        /** ISO 14496-3 sampling-frequency-index table. */
        private val aacRates = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)

        internal fun isALaw(frame: XiongmaiFrame): Boolean =
            frame.kind == XiongmaiFrame.Kind.Audio && frame.audioCodec == alawCodec

        const val audioRate = 8_000
        const val alawCodec = 14
        private const val audioChunk = 4_000  // 0.5 s
        private const val aacFrame = 1_024
        private const val movieScale = 1_000L

        /** Compresses equal consecutive values into (count, value) runs. */
        private fun runs(values: List<Long>): List<Pair<Int, Long>> {
            val out = mutableListOf<Pair<Int, Long>>()
            for (v in values) {
                val last = out.lastOrNull()
                if (last != null && last.second == v) out[out.size - 1] = last.first + 1 to v
                else out += 1 to v
            }
            return out
        }

        /**
         * Big-endian low 32 bits of `v`.
         */
        private fun u32(v: Long) = byteArrayOf(
            (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte(),
        )

        /**
         * `ushr` takes the high word without sign extension.
         */
        private fun u64(v: Long) = u32(v ushr 32) + u32(v and 0xFFFFFFFFL)

        /** Remuxes a raw Xiongmai stream file into an MP4 at `destination`. */
        fun remux(source: String, destination: String): MP4Writer {
            val writer = MP4Writer(destination)
            val parser = XiongmaiStreamParser()
            try {
                PlatformFiles.read(source, 1_048_576) { chunk ->
                    for (frame in parser.push(chunk)) writer.append(frame)
                }
                writer.finish()
                return writer
            } catch (e: Exception) {
                writer.cancel()
                throw e
            }
        }
    }
}
