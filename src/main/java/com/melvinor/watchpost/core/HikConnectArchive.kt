/*
 * Reads a camera's recordings through a HikConnect account. ISAPI calls go through the account,
 * and each reply is parsed and status-checked. Searches, day listings and storage queries are
 * built on those calls. The camera's UTC offset is looked up once, kept in _offset, and used both
 * to convert search times and to build stream windows. fetch and exportFrames build a Reader from
 * the account's access data and run their stream reads one at a time through the shared gate. A
 * recording clock counts the pictures read, and a read that yields none ends in NoRecording.
 */
package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Recordings of a device reached through a HikConnect account: ISAPI
 * requests go through the account, recordings are read over the HikConnect
 * stream.
 */
class HikConnectArchive(
    private val account: HikConnectAccount,
    private val serial: String,
) : Isolated(), ArchiveSource {

    /**
     * An unparseable reply becomes BadResponse. A parsed reply still passes through checked, so a
     * failing ResponseStatus is thrown rather than returned.
     */
    suspend fun isapi(method: String, path: String, xml: String = ""): XMLTree {
        val reply = account.isapi(serial, method, path, xml)
        val x = XMLTree.parse(reply) ?: throw ISAPIError.BadResponse(path)
        return checked(x, path)
    }

    suspend fun verificationCode(): String = account.verificationCode(serial)

    private var _offset: Int? = null
    /** The camera's wall clock; see deviceUTCOffset. */
    internal suspend fun utcOffset(): Int = isolated {
        // After the first lookup the cached value is returned without a request. If the device
        // gives no localTime, or HikvisionTime cannot read it, the phone's own offset is used
        // instead.
        _offset?.let { return@isolated it }
        val offset = isapi("GET", "/ISAPI/System/time").text("localTime")
            ?.let { HikvisionTime.utcOffset(it) } ?: PlatformClock.utcOffset()
        _offset = offset
        offset
    }

    override suspend fun deviceUTCOffset(): Int = utcOffset()

    override suspend fun dateFormat(): DeviceDateFormat = DeviceDateFormat()

    private suspend fun segments(channel: Int, from: Double, to: Double, clockOffset: Int) =
        HikvisionSegment.search(
            track = archiveTrack(channel),
            from = from,
            to = to,
            utcOffset = clockOffset,
        ) { path, xml -> isapi("POST", path, xml) }

    /**
     * The offset is read once and shared by the search and the piece split, so both use the same
     * clock. Each found segment is cut into pieces of pieceLength seconds within the from..to
     * window.
     */
    override suspend fun recordings(channel: Int, from: Double, to: Double): List<ArchiveFile> {
        val clock = utcOffset()
        val track = archiveTrack(channel)
        return segments(channel, from, to, clock).flatMap {
            it.pieces(
                channel = channel,
                track = track,
                from = from,
                to = to,
                length = pieceLength,
                utcOffset = clock,
            )
        }
    }

    /**
     * The reply is parsed by HikvisionDevice.recordDays into the set of days that have recordings
     * for that month.
     */
    override suspend fun recordDays(channel: Int, year: Int, month: Int): Set<Int> {
        val track = archiveTrack(channel)
        val xml = isapi(
            "POST", "/ISAPI/ContentMgmt/record/tracks/$track/dailyDistribution",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><trackDailyParam><year>$year</year>" +
                "<monthOfYear>$month</monthOfYear></trackDailyParam>",
        )
        return HikvisionDevice.recordDays(xml)
    }

    override suspend fun storage(): StorageState =
        HikvisionDevice.storage(isapi("GET", "/ISAPI/ContentMgmt/Storage"))

    override val exportsOriginalFiles = false
    /**
     * Unlike recordings, the same segments are merged into stretches instead of being split into
     * fixed pieces.
     */
    override suspend fun exportFiles(channel: Int, from: Double, to: Double): List<ArchiveFile> {
        val clockOffset = utcOffset()
        return HikvisionSegment.stretches(
            segments = segments(channel, from, to, clockOffset),
            channel = channel,
            track = archiveTrack(channel),
            from = from,
            to = to,
            utcOffset = clockOffset,
        )
    }

    private suspend fun reader(): Reader {
        val access = account._access(serial)
        return Reader(
            device = access.device,
            key = access.key,
            userID = access.userID,
            code = access.code,
            utcOffset = utcOffset(),
            version = access.version,
            accepted = account.versionKeeper(),
        )
    }

    /** Reads the whole file, then sends its frames with the measured frame rate. */
    override fun fetch(file: ArchiveFile): Flow<XiongmaiFrame> = channelFlow {
        // The reader is built before the gate is taken, so the access lookup and the offset
        // request do not hold up other reads.
        val reader = reader()
        // One read at a time per device.
        gate.acquire()
        try {
            val clock = HikConnectRecordingClock()
            val all = buildList {
                reader.read(file, 0.0, file.duration, clock) { add(it) }
            }
            if (clock.pictures == 0) throw HikConnectError.NoRecording
            // Frame rate from the video frames' offsets; 25 when it cannot be measured.
            val videoTimes = all.filter { it.isVideo }.mapNotNull { it.offset }
            // Example: 251 video frames with offsets from 0.0 to 10.0 give a span of 10 and (251 -
            // 1) / 10 = 25 fps. A single timed frame gives a span of 0, so the rate falls back to
            // 25.
            val span = (videoTimes.lastOrNull() ?: 0.0) - (videoTimes.firstOrNull() ?: 0.0)
            val fps = if (span > 0) ((videoTimes.size - 1) / span).roundToInt() else 25
            // Only I-frames are rebuilt to carry the measured rate, never below 1. Audio frames
            // are trimmed to 0..duration, and those trimmed to nothing are dropped.
            for (frame in all) {
                val paced = if (frame.kind == XiongmaiFrame.Kind.IFrame)
                    XiongmaiFrame(frame.kind, frame.payload, frame.codec, maxOf(1, fps),
                        frame.audioCodec, frame.audioRateCode, frame.time, frame.offset)
                else frame
                (if (paced.kind == XiongmaiFrame.Kind.Audio)
                    paced.trimmed(0.0, file.duration) else paced)?.let { send(it) }
            }
        } finally {
            // Released on success, failure and cancellation alike, so one failed read cannot block
            // the device's later reads.
            gate.release()
        }
    }

    /**
     * Reads the file in windows of [exportChunk] seconds, each behind the
     * gate. A NoRecording failure after pictures were read ends the export
     * with what was read so far.
     */
    override fun exportFrames(file: ArchiveFile): Flow<XiongmaiFrame> = channelFlow {
        val reader = reader()
        val clock = HikConnectRecordingClock()
        var at = 0.0
        // Example: a 150 s file is read as 0–60, 60–120 and 120–150. The gate is released between
        // windows, so other reads can run in the gaps.
        while (at < file.duration) {
            val until = min(at + exportChunk, file.duration)
            gate.acquire()
            try {
                // The same clock is passed to every window, so pictures counts across the whole
                // export.
                reader.read(file, at, until, clock) { send(it) }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Throwable) {
                // Any failure other than NoRecording, or a NoRecording before any picture was
                // read, is passed on.
                if (failure != HikConnectError.NoRecording || clock.pictures <= 0) throw failure
                break
            } finally {
                gate.release()
            }
            at = until
        }
        // Nothing read at all means there is no recording.
        if (clock.pictures == 0) throw HikConnectError.NoRecording
    }

    /**
     * One gate per archive instance, shared by fetch and exportFrames.
     */
    private val gate = SerialGate()

    /** Reads windows of a recording over the HikConnect stream. */
    class Reader(
        val device: HikConnectDevice,
        val key: HikConnectServerKey,
        val userID: String,
        val code: String?,
        val utcOffset: Int,
        val version: Int? = null,
        val accepted: (Int) -> Unit = {},
    ) {
        // Example: with utcOffset 3600, begin 1000, from 0 and until 10, the window runs from the
        // local text of 999 to that of 1012, since 1012.999 is floored. The offset is handed over
        // as -60 minutes, and the space in the text becomes T.
        fun window(file: ArchiveFile, from: Double, until: Double): Pair<String, String> {
            // Device-local times, widened by a second before and almost two after.
            fun text(instant: Double) =
                DeviceTimeZone.string(floor(instant).toLong(), -utcOffset / 60)
                    .replace(' ', 'T')
            return text(file.begin + from - 1) to
                text(file.begin + until + 1.999)
        }

        @Throws(HikConnectError.NoVerificationCode::class)
        suspend fun read(
            file: ArchiveFile,
            from: Double,
            until: Double,
            clock: HikConnectRecordingClock,
            emit: suspend (XiongmaiFrame) -> Unit,
        ) {
            val request = HikConnectRequest(
                device = device,
                serverKey = key,
                userID = userID,
                channel = file.channel,
                sub = false,
                window = window(file, from, until),
                version = version,
                accepted = accepted,
            )
            // A NoStream before any picture was read gets one more attempt.
            repeat(2) { attempt ->
                val media = HikConnectMedia(code)
                // Each attempt gets a fresh media parser and session, so nothing from a failed
                // attempt carries over.
                val session = HikConnectRecordingSession(file.begin, until, utcOffset, clock)
                try {
                    try {
                        HikConnectStream.open(request).collect { bytes ->
                            for (nalu in media.push(bytes)) {
                                // A false from take ends the stream early. StopReading leaves
                                // collect and is swallowed at once, and the NALUs still buffered
                                // are then flushed.
                                if (!session.take(nalu, media.recordingAnchor) { emit(it) }) throw StopReading
                            }
                        }
                    } catch (_: StopReading) {
                    }
                    for (nalu in media.flush()) session.take(nalu, media.recordingAnchor) { emit(it) }
                } catch (e: HikConnectError) {
                    // A retry happens only on the first attempt, only for NoStream, and only when
                    // the session's picture count still equals the shared clock's. On the second
                    // attempt any error is thrown.
                    if (e != HikConnectError.NoStream || attempt != 0 ||
                        session.clock.pictures != clock.pictures
                    ) throw e
                    return@repeat
                }
                // Cancellation is checked before the result is committed to the shared clock.
                coroutineContext.ensureActive()
                // Frames were read, but they were encrypted and no verification code was available
                // to decode them.
                if (media.encryptedWithoutKey) {
                    throw HikConnectError.NoVerificationCode
                }
                // The shared clock takes the session's counts only after a successful attempt.
                clock.assign(session.clock)
                return
            }
        }
    }

    /**
     * Used only inside read to break out of the stream collection.
     */
    private object StopReading : Exception()

    companion object {
        /** Length of the pieces recordings are split into, in seconds. */
        const val pieceLength = 10.0

        /** Span of one read window during export, in seconds. */
        const val exportChunk = 60.0

        internal fun checked(x: XMLTree, path: String): XMLTree {
            val status = x.text("statusCode")
            // Status codes 1 and 7 are accepted.
            if (x.name == "ResponseStatus" && status != null && status != "1" && status != "7") {
                val sub = x.text("subStatusCode") ?: ""
                if (sub == "notSupport") throw ISAPIError.NotSupported(path)
                // An empty or missing subStatusCode gives BadResponse. Any other value is carried
                // in Rejected with the path.
                throw if (sub.isEmpty()) ISAPIError.BadResponse(path) else ISAPIError.Rejected(sub, path)
            }
            return x
        }
    }
}
