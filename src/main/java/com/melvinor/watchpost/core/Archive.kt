/*
 * Searches a recorder's archive, reads its recording calendar, and streams stored files back, all
 * through DVRIP JSON requests. File search pages through OPFileQuery results, using the end time
 * of the last file as the next page's begin time. Playback and download open a separate media
 * connection and claim the file on it. Start and stop go through the client's ordinary request
 * path. The device-level flows wrap each transfer in the device's media gate, so the transfer runs
 * only while the gate is held.
 */
package com.melvinor.watchpost.core

import com.melvinor.watchpost.core.DVRIPClient.MessageID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Upper bound on query pages, so a device that keeps returning new files cannot loop the search
 * forever.
 */
private const val maxArchiveSearchPages = 200

/**
 * Returns files in device order with no duplicate names. The kinds filter only decides which files
 * are kept; every decoded file still counts toward deduplication and paging. The channel argument
 * is one-based and is sent zero-based.
 */
suspend fun DVRIPClient.findFiles(
    channel: Int,
    from: String,
    to: String,
    kinds: Set<RecordKind>? = null,
    timeMin: Int,
): List<ArchiveFile> {
    val files = mutableListOf<ArchiveFile>()
    val seen = mutableSetOf<String>()
    var startTime = from
    repeat(maxArchiveSearchPages) {
        val message = request(
            MessageID.FileQuery,
            JSONValue.obj(
                "Name" to "OPFileQuery",
                "OPFileQuery" to mapOf(
                    "BeginTime" to startTime,
                    "EndTime" to to,
                    "Channel" to channel - 1,
                    "DriverTypeMask" to "0x0000FFFF",
                    "Event" to "*",
                    "StreamType" to "0x00000000",
                    "Type" to "h264",
                ),
            ),
        )
        val ret = message.ret
        if (ret != 100) {
            // These two codes end the search quietly, keeping the files gathered so far, instead
            // of throwing.
            if (ret == 119 || ret == 109) return@findFiles files
            throw DVRIPError.Failure(ret ?: -1, "OPFileQuery")
        }
        val entries = message.body["OPFileQuery"]?.array.orEmpty()
        // Entries that ArchiveFile.parse rejects are dropped without failing the page.
        val decoded = entries.mapNotNull { ArchiveFile.parse(it, channel = channel, timeMin = timeMin) }
        var fresh = 0
        decoded.forEach { file ->
            if (seen.add(file.name)) {
                fresh += 1
                if (kinds == null || file.kind in kinds) files.add(file)
            }
        }
        val last = decoded.lastOrNull() ?: return@findFiles files
        // A short page (fewer than 64 entries), a page of only repeats, or a last end time that
        // does not move past startTime stops paging. The time check is a plain string comparison.
        // For example, a full page whose last end time is later than startTime continues from that
        // end time.
        if (decoded.size < 64 || fresh == 0 || last.endText <= startTime) return@findFiles files
        startTime = last.endText
    }
    return files
}

/**
 * Bit day-1 of the returned mask marks a recorded day. For example, mask 5 (binary 101) gives days
 * 1 and 3. A missing mask gives an empty set, and a non-100 reply throws.
 */
suspend fun DVRIPClient.recordDays(channel: Int, year: Int, month: Int, kind: RecordKind? = null): Set<Int> {
    val message = request(
        MessageID.Calendar,
        JSONValue.obj(
            "Name" to "OPSCalendar",
            "OPSCalendar" to mapOf(
                "Event" to (kind?.xiongmaiCode ?: "*"),
                "FileType" to "h264",
                "Month" to month,
                "Year" to year,
                "Rev" to "",
                "Channel" to channel - 1,
            ),
        ),
    )
    val ret = message.ret
    if (ret != 100) throw DVRIPError.Failure(ret ?: -1, "OPSCalendar")
    val mask = message.body["OPSCalendar"]?.get("Mask")?.int ?: 0
    return (1..31).filterTo(mutableSetOf()) { day -> (mask shr (day - 1)) and 1 == 1 }
}

/**
 * Plays back or downloads [file] over a dedicated media connection: claims the file, starts playback
 * ("Start" or "DownloadStart") and hands every non-empty packet payload to [onData] until an empty packet
 * arrives. When downloading, only packets with message ID 1426 are passed on. Playback is stopped and the
 * connection closed on exit, even on cancellation.
 */
suspend fun DVRIPClient.transfer(
    file: ArchiveFile,
    download: Boolean,
    onData: suspend (ByteArray) -> Unit,
) {
    val media = openMediaConnection(if (download) TrafficKind.Download else TrafficKind.Archive)
    // Set only after the start request succeeds, so a stop is sent only for playback that actually
    // began.
    var started = false
    try {
        media.send(
            MessageID.PlaybackClaim.rawValue,
            JSONValue.obj("Name" to "OPPlayBack", "OPPlayBack" to playbackOp(file, "Claim")),
        )
        // The claim reply is a NUL-terminated JSON string.
        val claimPayload = media.readPacket().payload
        // Cuts the payload at the first zero byte, or uses all of it when there is none.
        val claimEnd = claimPayload.indexOf(0)
        val claim = JSONValue.parse(claimPayload.decodeToString(0, if (claimEnd < 0) claimPayload.size else claimEnd))
        val claimRet = claim?.get("Ret")?.int
        if (claimRet != 100) throw DVRIPError.Failure(claimRet ?: -1, "OPPlayBack Claim")

        val action = if (download) "DownloadStart" else "Start"
        // The start request goes over the client's main request path, not the media connection.
        val start = request(
            MessageID.Playback,
            JSONValue.obj("Name" to "OPPlayBack", "OPPlayBack" to playbackOp(file, action)),
        )
        if (start.ret != 100) throw DVRIPError.Failure(start.ret ?: -1, "OPPlayBack $action")
        started = true

        if (!download) {
            // Best-effort request for fast playback (ByName, Value 4).
            val fast = playbackOp(file, "Fast") + ("Parameter" to mapOf(
                "PlayMode" to "ByName",
                "FileName" to file.name,
                "Value" to 4,
                "TransMode" to "TCP",
            ))
            optional {
                request(MessageID.Playback, JSONValue.obj("Name" to "OPPlayBack", "OPPlayBack" to fast))
            }
        }

        // Checked before each read, so a cancelled caller leaves the loop between packets instead
        // of reading on.
        coroutineContext.ensureActive()
        var packet = media.readPacket()
        while (packet.payload.isNotEmpty()) {
            // Downloads only pass on data packets (message ID 1426).
            if (!download || packet.messageID == 1426) onData(packet.payload)
            coroutineContext.ensureActive()
            packet = media.readPacket()
        }
    } finally {
        // Runs even after cancellation, so the stop request can still be sent and the media
        // connection is always closed.
        withContext(NonCancellable) {
            if (started) {
                val action = if (download) "DownloadStop" else "Stop"
                optional {
                    request(MessageID.Playback, JSONValue.obj("Name" to "OPPlayBack", "OPPlayBack" to playbackOp(file, action)))
                }
            }
            media.close()
        }
    }
}

fun XiongmaiDevice.xiongmaiFetch(file: ArchiveFile, download: Boolean): Flow<XiongmaiFrame> = gated {
    val parser = XiongmaiStreamParser()
    // One parser per collection, because it carries partial data between packets. A packet may
    // yield zero or more frames.
    session().transfer(file, download) { packet -> parser.push(packet).forEach { send(it) } }
}

fun XiongmaiDevice.download(file: ArchiveFile): Flow<ByteArray> = gated {
    // Emits the raw download payloads without parsing them.
    session().transfer(file, true) { packet -> send(packet) }
}

/**
 * The gate is acquired when collection starts and released in finally. Every collection therefore
 * holds it for the whole transfer, and releases it on error or cancellation too.
 */
private fun <T> XiongmaiDevice.gated(body: suspend ProducerScope<T>.() -> Unit): Flow<T> = channelFlow {
    mediaGate.acquire()
    try {
        body()
    } finally {
        mediaGate.release()
    }
}

/**
 * Builds the OPPlayBack body shared by claim, start, fast and stop requests. The Fast request in
 * transfer replaces its Parameter map.
 */
private fun playbackOp(file: ArchiveFile, action: String): Map<String, Any> = mapOf(
    "Action" to action,
    "StartTime" to file.beginText,
    "EndTime" to file.endText,
    "Parameter" to mapOf(
        "PlayMode" to "ByName",
        "FileName" to file.name,
        "StreamType" to 0,
        "Value" to 0,
        "TransMode" to "TCP",
    ),
)
