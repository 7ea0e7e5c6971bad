package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/** How long, in seconds, one archive piece runs. */
const val hikvisionPieceLength = 10.0

/** A piece has answered if nothing came for this long. */
private val pieceIdle = 1500.milliseconds

/** An export session has answered if nothing came for this long. */
private val exportIdle = 4.seconds

/** How long, in seconds, one export session plays. */
const val hikvisionExportChunk = 60.0

// The XML the device answers a record-day and a storage query with.

/** The days of the month the device holds a recording for. */
fun HikvisionDevice.Companion.recordDays(x: XMLTree): Set<Int> =
    (x.child("dayList")?.children("day") ?: emptyList()).mapNotNull { day ->
        if (day.text("record") == "true") day.text("dayOfMonth")?.toIntOrNull() else null
    }.toSet()

/** The device's disks; sizes are given in MiB and turned into bytes. */
fun HikvisionDevice.Companion.storage(x: XMLTree): StorageState =
    StorageState(
        (x.child("hddList")?.children("hdd") ?: emptyList()).mapIndexed { index, hdd ->
            StorageState.Disk(
                hdd.text("id")?.toIntOrNull() ?: (index + 1),
                (hdd.text("capacity")?.toLongOrNull() ?: 0L) shl 20,
                (hdd.text("freeSpace")?.toLongOrNull() ?: 0L) shl 20,
                if (hdd.text("status") != "ok") 1 else 0,
                if (hdd.text("property") == "RO") StorageState.Disk.Role.ReadOnly else StorageState.Disk.Role.ReadWrite,
                null,
                null,
            )
        },
        null,
    )

/** The recordings of a channel between two times, split into pieces. */
suspend fun HikvisionDevice.hikvisionRecordings(channel: Int, from: Double, to: Double): List<ArchiveFile> {
    val utcOffset = utcOffset()
    val track = archiveTrack(channel)
    return segments(channel, from, to, utcOffset).flatMap { segment ->
        segment.pieces(channel, track, from, to, hikvisionPieceLength, utcOffset)
    }
}

private suspend fun HikvisionDevice.segments(channel: Int, from: Double, to: Double, utcOffset: Int): List<HikvisionSegment> {
    val isapi = isapi()
    return HikvisionSegment.search(archiveTrack(channel), from, to, utcOffset) { url, body -> isapi.post(url, body) }
}

/** The recordings of a channel between two times, as stretches for export. */
suspend fun HikvisionDevice.hikvisionExportFiles(channel: Int, from: Double, to: Double): List<ArchiveFile> {
    val utcOffset = utcOffset()
    return HikvisionSegment.stretches(segments(channel, from, to, utcOffset), channel, archiveTrack(channel), from, to, utcOffset)
}

/** The recorded part of a file's range. */
fun HikvisionDevice.hikvisionFetch(file: ArchiveFile): Flow<XiongmaiFrame> = channelFlow {
    val utcOffset = utcOffset()
    val (stream, headers) = recordingSession(credentials, recordingKey(), file.channel, file.begin, file.end, utcOffset)
    // The gate is taken only after the session is built. In the finally blocks the stream is
    // stopped before the gate is released.
    archiveGate.acquire()
    try {
        try {
            piece(file, stream, headers, utcOffset).forEach { frame -> send(frame) }
        } finally {
            stream.stop()
        }
    } finally {
        archiveGate.release()
    }
}

// The recorded part, for export.

/**
 * Plays a file for export, one session per [hikvisionExportChunk] seconds.
 * All sessions share one clock, so the frames' offsets run on across them.
 */
fun HikvisionDevice.hikvisionExportFrames(file: ArchiveFile): Flow<XiongmaiFrame> = channelFlow {
    val utcOffset = utcOffset()
    val recordingKey = recordingKey()
    val clock = HikvisionRecordingClock()
    val duration = file.duration
    var covered = 0.0
    // For a duration of 150 s the chunks are 0–60, 60–120 and 120–150.
    while (covered < duration) {
        // One playback session per chunk, each started at the time the
        // previous one ended.
        val next = min(covered + hikvisionExportChunk, duration)
        val (stream, headers) = recordingSession(credentials, recordingKey, file.channel, file.begin + covered, file.begin + next, utcOffset)
        archiveGate.acquire()
        val end = try {
            // Times are measured from file.begin, not from this chunk's start, so until = next and
            // the shared clock give offsets that run on across chunks.
            read(stream, headers, file.begin, next, utcOffset, exportIdle, clock) { send(it) }
        } finally {
            stream.stop()
            archiveGate.release()
        }
        when (end) {
            // The chunk has been played to its end.
            is HikvisionRecordingEnd.Reached -> {}

            is HikvisionRecordingEnd.Failed -> throw end.error

            // A session that went quiet is tolerated unless its last picture
            // lies more than five seconds before the chunk's end.
            is HikvisionRecordingEnd.Silent ->
                if (next < duration && next - (clock.video?.t ?: covered) > 5.0) throw RTSPError.Timeout()
        }
        // The next session starts where this chunk ended, even when this one went quiet early.
        covered = next
    }

    // The export fails only if no picture came in any chunk.
    if (clock.pictures == 0) throw RTSPError.Unsupported("no recording at ${file.beginText}")
}

/** The stream and request headers that play one recording session. */
private fun recordingSession(credentials: DeviceCredentials, recordingKey: String?, channel: Int, from: Double, to: Double, utcOffset: Int): Pair<RTSPStream, List<Pair<String, String>>> {
    // The range is widened by a second before the start and just under a second after the end:
    // from 100.0 to 110.0 asks for the clock times of 99 and 110.999.
    val fromClock = HikvisionArchiveTime.clock(from - 1, utcOffset)
    val toClock = HikvisionArchiveTime.clock(to + 0.999, utcOffset)
		val url = "rtsp://${
			RTSPURL.percentEncoded(credentials.user)
		}:${RTSPURL.percentEncoded(credentials.password)}@${credentials.host}:${credentials.rtspPort}/Streaming/tracks/${archiveTrack(channel)}?starttime=${fromClock}&endtime=$toClock"
    val stream = RTSPStream.of(url = url, streamKey = recordingKey, traffic = TrafficKind.Archive)
		?: throw RTSPError.Unsupported("recording URL")
		return stream to listOf(
			"Range" to ("clock=$fromClock-$toClock"),
			"Rate-Control" to ("no"),
		)
}

/**
 * One piece fetched all at once; every I frame is tagged with the picture
 * rate measured over the piece.
 */
private suspend fun piece(file: ArchiveFile, stream: RTSPStream, headers: List<Pair<String, String>>, utcOffset: Int): List<XiongmaiFrame> {
    val duration = file.duration
    val frames = mutableListOf<XiongmaiFrame>()
    val clock = HikvisionRecordingClock()
    val end = read(stream, headers, begin = file.begin, until = duration, utcOffset = utcOffset, idle = pieceIdle, clock = clock) { frames += it }
    // Nothing came at all: the device never played the piece.
    if (clock.pictures == 0) throw when (end) {
        is HikvisionRecordingEnd.Failed -> end.error
        else -> RTSPError.Unsupported("no recording at ${file.beginText}")
    }
    // Only the offsets of video frames set the rate. Sound frames are left out.
    val offsets = frames.filter { it.isVideo }.mapNotNull { it.offset }
    val seconds = (offsets.lastOrNull() ?: 0.0) - (offsets.firstOrNull() ?: 0.0)
    // For example, 251 pictures spread over 10 s give 25. A single picture, or none timed, falls
    // back to 25.
    val fps = if (seconds > 0) ((offsets.size - 1) / seconds).roundToInt() else 25

    return frames.mapNotNull { frame ->
        when (frame.kind) {
            XiongmaiFrame.Kind.IFrame ->
				XiongmaiFrame(
					frame.kind,
					frame.payload,
					frame.codec,
					fps = max(1, fps),
					offset = frame.offset
				)

            // Sound is cut to the file's duration, since the session may run past it.
            XiongmaiFrame.Kind.Audio -> frame.trimmed(0.0, duration)
            else -> frame
        }
    }
}

/**
 * Plays a session to its end and emits its pictures and sound as they arrive.
 *
 * Archive time is followed from the RTP timestamps, on the clock shared
 * between sessions. The session ends when the time reaches [until], when the
 * stream fails, or when nothing arrived for [idle].
 */
private suspend fun read(stream: RTSPStream, headers: List<Pair<String, String>>, begin: Double, until: Double, utcOffset: Int, idle: Duration, clock: HikvisionRecordingClock, emit: suspend (XiongmaiFrame) -> Unit): HikvisionRecordingEnd = coroutineScope {
    val media = stream.start(play = headers)
    // The channel is unlimited, so trySend drops nothing until the channel is closed. After that,
    // items still arriving are discarded.
    val items = Channel<Result<RTSPMedia>>(Channel.UNLIMITED)
    val lastItem = LastItem()
    val reader = launch {
        val failure = try {
            media.collect { items.trySend(Result.success(it)) }
            null
        } catch (ignored: CancellationException) {
            throw ignored
        } catch (error: Throwable) {
            error
        }
        if (failure != null) items.trySend(Result.failure(failure))
        items.close()
    }
    val watch = launch {
        while (true) {
            delay(250.milliseconds)
            val mark = lastItem.mark
            // Closing the channel ends the loop below with end still Silent.
            if (mark != null && mark.elapsedNow() > idle) items.close()
        }
    }
    // A later session keeps the clocks: its first pictures are aligned to
    // the pictures already played.
    var realigning = clock.video != null
    // The sound clock is rebuilt in each session from the pictures. soundEnd is kept, so sound
    // that was already sent is not sent again.
    clock.audio = null
    var end: HikvisionRecordingEnd = HikvisionRecordingEnd.Silent

    try {
        for (result in items) {
            lastItem.mark = TimeSource.Monotonic.markNow()
            val error = result.exceptionOrNull()
            if (error != null) {
                end = HikvisionRecordingEnd.Failed(error)
                break
            }
            when (val item = result.getOrThrow()) {
                is RTSPMedia.Video -> {
                    val au = item.unit
                    val video = clock.video
                    // While realigning, pictures not past the last one played are skipped.
                    val t = if (video != null) {
                        // The video RTP clock runs at 90 kHz, so a delta of 45 000 is 0.5 s after
                        // the last picture played.
                        val delta = (au.timestamp - video.ts).toInt()
                        // While realigning, a picture at or before the last one played is dropped,
                        // so a later session that starts a second early repeats nothing.
                        if (realigning && delta <= 0) continue
                        video.t + delta / 90_000.0
                    } else {
                        // The first picture is placed from the stream's recording anchor. Without
                        // an anchor it starts at 0.
                        stream.recordingAnchor?.let { anchor ->
                            anchor.date(utcOffset) - begin + ((au.timestamp - anchor.rtpTimestamp).toInt()) / 90_000.0
                        } ?: 0.0
                    }
                    if (t >= until) {
                        end = HikvisionRecordingEnd.Reached
                        break
                    }

                    // The previous picture's time is where sound without its own clock starts.
                    clock.previous = clock.video?.t
                    clock.video = HikvisionRecordingClock.Mark(au.timestamp, t)
                    ++clock.pictures
                    emit(
                        XiongmaiFrame(
                            if (au.isKeyframe) XiongmaiFrame.Kind.IFrame else XiongmaiFrame.Kind.PFrame,
                            AnnexB.join(au.nalus), codec = if (au.isKeyframe) au.codec else null, offset = t
                        )
                    )
                    // Realigning ends with the first picture actually sent.
                    realigning = false
                }

                is RTSPMedia.Audio -> {
                    val packet = item.packet
                    val video = clock.video
                    // Sound before any picture has nothing to stand on.
                    if (!realigning && video != null) {
                        val audio = clock.audio
                        val t = if (audio != null) {
                            // The sound clock runs at 8 kHz, so a step of 160 is 0.02 s.
                            audio.t + (packet.timestamp - audio.ts).toInt() / G711.sampleRate
                        } else {
                            clock.previous ?: video.t
                        }
                        clock.audio = HikvisionRecordingClock.Mark(packet.timestamp, t)
                        // Sound that ends before what was already played is not sent again.
                        if (clock.soundEnd?.let { t < it - 0.005 } != true) {
                            // G.711 is one byte per sample, so a 160-byte payload ends 0.02 s
                            // after t.
                            clock.soundEnd = packet.payload.size / G711.sampleRate + t
                            // Sound is passed on as A-law.
                            val alaw = if (packet.codec == AudioPacket.Codec.ALaw) packet.payload else G711.alawFromULaw(packet.payload)
                            emit(
                                XiongmaiFrame(
                                    XiongmaiFrame.Kind.Audio, alaw, audioCodec = G711.xiongmaiALawCodec, audioRateCode = 2, offset = t
                                )
                            )
                        }
                    }
                }
            }
        }
    } finally {
        // Both helpers are cancelled so that coroutineScope can return once the loop is left.
        reader.cancel()
        watch.cancel()
    }
    // A session the consumer abandoned reports nothing.
    currentCoroutineContext().ensureActive()
    if (CoreDebug.enabled) println("[hik-archive] session to $until s: $end, ${clock.pictures} pictures so far, last at ${clock.video?.t ?: -1} s")
    end
}

/** The camera's track on the NVR. */
fun archiveTrack(channel: Int) = channel * 100 + 1
