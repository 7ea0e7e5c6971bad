package com.melvinor.watchpost.ui

import android.app.Application
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import java.time.Duration
import android.view.Surface
import androidx.compose.runtime.mutableStateOf
import com.melvinor.watchpost.core.ArchiveFile
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.RecordKind
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.stubs.ISAPIStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The archive tab's jobs, behind its licence gate: the real store on memory storage and the
 * archive model, against the DVRIP and ISAPI stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchiveJobsTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val zone = TimeZone.getDefault()

    @Before
    fun phoneInUTC() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun restore() {
        scope.cancel()
        TimeZone.setDefault(zone)
    }

    /** Runs the main looper, its clock kept up with real time, until [done] holds, or fails after [seconds]. */
    private fun awaitMain(seconds: Int = 30, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun local(day: Int, hour: Int, minute: Int = 0, second: Int = 0) = LocalDateTime.of(2024, 5, day, hour, minute, second)

    private fun epoch(t: LocalDateTime, offset: Int = 0) = t.toEpochSecond(ZoneOffset.ofTotalSeconds(offset)).toDouble()

    private val recorderInfo = DeviceInfo(DeviceInfo.Kind.Recorder, "NVR", "1", "1")

    private fun dvripStore(dvr: DVRIPDevice): Pair<DeviceStore, ChannelRef> {
        val store = DeviceStore(MemoryStorage())
        val record = DeviceRecord(
            name = "Yard NVR", vendor = Vendor.Xiongmai, host = "127.0.0.1", port = dvr.port, user = "admin",
            info = recorderInfo, channels = listOf(ChannelInfo(1, "Gate", ChannelInfo.Status.Online)),
        )
        store.add(record, "pw")
        return store to ChannelRef(record.id, 1)
    }

    /** The model showing [ref] on the day that holds [at], once that day has loaded. */
    private fun opened(store: DeviceStore, ref: ChannelRef, at: Double): ArchiveModel {
        val model = ArchiveModel(scope)
        model.select(ref, store)
        model.select(at)
        awaitMain { model.load != ArchiveModel.Load.Loading && model.load != ArchiveModel.Load.Idle }
        return model
    }

    @Test
    fun dvripDayListsItsRecordings() {
        DVRIPDevice(users = mapOf("admin" to "pw"), recorder = true).use { dvr ->
            dvr.addRecording(1, local(1, 10), local(1, 10, 0, 5), 'M')
            dvr.addRecording(1, local(1, 12), local(1, 12, 0, 5))
            dvr.addRecording(1, local(2, 9), local(2, 9, 0, 5))
            val (store, ref) = dvripStore(dvr)
            val model = opened(store, ref, epoch(local(1, 0)))

            assertEquals(ArchiveModel.Load.Loaded, model.load)
            assertEquals(listOf(epoch(local(1, 10)), epoch(local(1, 12))), model.allFiles.map { it.begin })
            assertEquals(listOf(RecordKind.Motion, RecordKind.Regular), model.allFiles.map { it.kind })
            // The player is handed the day and sits on its first recording.
            awaitMain { model.player.time != null }
            assertEquals(epoch(local(1, 10)), model.player.time!!, 1.0)
        }
    }

    @Test
    fun isapiDayListsItsRecordingsInTheRecordersZone() {
        val east = 3 * 3600
        ISAPIStandIn(rtspPort = 8554, recorder = true, utcOffset = east).use { isapi ->
            // Half past midnight of 2 May on the recorder is still 1 May on the phone (UTC).
            isapi.addRecording(1, epoch(local(2, 0, 30), east).toLong(), epoch(local(2, 0, 30, 50), east).toLong(), "motion")
            isapi.addRecording(1, epoch(local(1, 23, 0), east).toLong(), epoch(local(1, 23, 0, 10), east).toLong())
            val store = DeviceStore(MemoryStorage())
            val record = DeviceRecord(
                name = "Hall NVR", vendor = Vendor.Hikvision, host = "127.0.0.1", port = isapi.port, rtspPort = 8554,
                user = "admin", info = recorderInfo, channels = listOf(ChannelInfo(1, "Hall", ChannelInfo.Status.Online)),
            )
            store.add(record, "admin12345")
            // The phone's 2 May is opened; the recorder's 2 May is what comes back.
            val model = opened(store, ChannelRef(record.id, 1), epoch(local(2, 12)))

            assertEquals(ArchiveModel.Load.Loaded, model.load)
            assertEquals(east, model.offset)
            assertEquals(epoch(local(2, 0), east), model.day, 0.0)
            // Cut into 10-second pieces on the 2001-01-01 grid, all of the recorder's 2 May.
            assertEquals(
                listOf("2024-05-02 00:30:00", "2024-05-02 00:30:10", "2024-05-02 00:30:20", "2024-05-02 00:30:30", "2024-05-02 00:30:40"),
                model.allFiles.map { it.beginText },
            )
            assertEquals(setOf(RecordKind.Motion), model.allFiles.map { it.kind }.toSet())
        }
    }

    @Test
    fun calendarMarksTheDaysThatHaveRecordings() {
        DVRIPDevice(users = mapOf("admin" to "pw"), recorder = true).use { dvr ->
            dvr.addRecording(1, local(3, 10), local(3, 10, 0, 5))
            dvr.addRecording(1, local(20, 23, 59, 58), local(21, 0, 0, 3))
            dvr.addRecording(1, LocalDateTime.of(2024, 6, 7, 8, 0), LocalDateTime.of(2024, 6, 7, 8, 0, 5))
            val (store, ref) = dvripStore(dvr)
            val model = opened(store, ref, epoch(local(3, 0)))
            awaitMain { model.recordDays.isNotEmpty() }
            assertEquals(setOf(3, 20, 21), model.recordDays)

            model.showMonth(1)
            assertEquals(2024 to 6, model.month)
            awaitMain { model.recordDays == setOf(7) }
            // Paging the calendar leaves the viewed day alone.
            assertEquals(epoch(local(3, 0)), model.day, 0.0)
        }
    }

    @Test
    fun recordTypeFilterNarrowsWhatPlays() {
        DVRIPDevice(users = mapOf("admin" to "pw"), recorder = true).use { dvr ->
            dvr.addRecording(1, local(1, 8), local(1, 8, 0, 5), 'R')
            dvr.addRecording(1, local(1, 10), local(1, 10, 0, 5), 'M')
            dvr.addRecording(1, local(1, 11), local(1, 11, 0, 5), 'A')
            dvr.addRecording(1, local(1, 12), local(1, 12, 0, 5), 'H')
            val (store, ref) = dvripStore(dvr)
            val model = opened(store, ref, epoch(local(1, 0)))
            assertEquals(listOf(RecordKind.Regular, RecordKind.Motion, RecordKind.Alarm, RecordKind.Manual), model.allFiles.map { it.kind })

            model.toggleKind(RecordKind.Motion)
            model.toggleKind(RecordKind.Alarm)
            assertEquals(listOf(epoch(local(1, 10)), epoch(local(1, 11))), model.files.map { it.begin })
            // Counts stay those of the whole day, and playback moves onto what is shown.
            assertEquals(1, model.count(RecordKind.Regular))
            awaitMain { model.player.time != null }
            assertEquals(epoch(local(1, 10)), model.player.time!!, 1.0)

            // Taking the last kind away shows everything again.
            model.toggleKind(RecordKind.Motion)
            model.toggleKind(RecordKind.Alarm)
            assertEquals(4, model.files.size)
        }
    }

    @Test
    fun playingAClipFeedsFramesToTheDecoder() {
        // A stand-in H.264 decoder: it takes the access units and gives empty pictures.
        val avc = MediaFormat.createVideoFormat("video/avc", 640, 352)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build())
                .build(),
        )
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { _: ByteBuffer, _: ByteBuffer -> })
        DVRIPDevice(users = mapOf("admin" to "pw"), recorder = true).use { dvr ->
            dvr.addRecording(1, local(1, 10), local(1, 10, 0, 10))
            val (store, ref) = dvripStore(dvr)
            val model = opened(store, ref, epoch(local(1, 0)))
            val stats = VideoStats()
            val decoder = VideoDecoder(Surface(SurfaceTexture(false)), stats)
            try {
                model.player.attach(decoder)
                model.player.togglePlay()
                awaitMain { stats.submitted >= 25 }
                assertEquals(ArchivePlayer.State.Playing, model.player.state)
                assertEquals(640, model.player.pictureSize?.width)
                assertEquals(epoch(local(1, 10)), model.player.current?.begin)
            } finally {
                model.player.close()
                decoder.close()
            }
        }
    }

    @Test
    fun exportedRangeIsAnMP4ThatABoxWalkAccepts() {
        val folder = Files.createTempDirectory("exports").toFile()
        DVRIPDevice(users = mapOf("admin" to "pw"), recorder = true).use { dvr ->
            dvr.addRecording(1, local(1, 10), local(1, 10, 0, 4))
            dvr.addRecording(1, local(1, 10, 0, 6), local(1, 10, 0, 9))
            val (store, ref) = dvripStore(dvr)
            val model = opened(store, ref, epoch(local(1, 0)))
            val host = object : AppHost {
                override val exportsFolder: String get() = folder.path
            }
            val downloads = Downloads(host, scope)
            val source = store.archiveSource(ref.deviceID)!!
            model.selection = epoch(local(1, 9, 59)).rangeTo(epoch(local(1, 10, 1)))
            val range = model.exportRange
            val files = mutableStateOf<List<ArchiveFile>?>(null)
            kotlinx.coroutines.runBlocking { files.value = source.exportFiles(ref.channel, range.start, range.endInclusive) }
            assertEquals(2, files.value!!.size)

            start(host, ExportChoice.Mp4, store.channelName(ref), model, downloads, source, ref,
                files, mutableStateOf(range.start), mutableStateOf(range.endInclusive))
            val item = downloads.items.single()
            awaitMain(60) { !item.isRunning }
            val done = item.state as Downloads.State.Done
            val written = File(done.addresses.single())
            assertEquals(folder, written.parentFile)
            assertTrue(written.name.startsWith("Gate_2024-05-01_09-59"))

            val boxes = walk(written.readBytes(), 0, written.length().toInt())
            assertEquals("ftyp", boxes.first().first)
            assertTrue(boxes.map { it.first }.containsAll(listOf("moov", "mdat")))
            val moov = boxes.first { it.first == "moov" }
            val inner = walk(written.readBytes(), moov.second + 8, moov.second + moov.third)
            assertTrue(inner.map { it.first }.containsAll(listOf("mvhd", "trak")))
        }
    }

    /**
     * The boxes from [from] to [to]: type, offset, size (a size of 1 is followed by the 64-bit
     * size); fails unless they tile the span exactly.
     */
    private fun walk(bytes: ByteArray, from: Int, to: Int): List<Triple<String, Int, Int>> {
        val out = mutableListOf<Triple<String, Int, Int>>()
        var at = from
        while (at < to) {
            val short = ByteBuffer.wrap(bytes, at, 4).int
            val size = if (short == 1) ByteBuffer.wrap(bytes, at + 8, 8).long.toInt() else short
            val type = String(bytes, at + 4, 4, Charsets.US_ASCII)
            assertTrue("box $type at $at has size $size", size >= 8 && at + size <= to)
            out += Triple(type, at, size)
            at += size
        }
        assertEquals(to, at)
        return out
    }
}
