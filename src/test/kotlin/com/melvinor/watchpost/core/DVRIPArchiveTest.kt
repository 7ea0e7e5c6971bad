package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.DVRIPDevice
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/** The DVRIP archive: a day's recordings, the month's record days, and a recording played back. */
class DVRIPArchiveTest {
    private fun DVRIPDevice.credentials() =
        DeviceCredentials(host = "127.0.0.1", port = port, user = "admin", password = "pw")

    private fun at(day: Int, hour: Int, minute: Int = 0) = LocalDateTime.of(2024, 5, day, hour, minute)

    private fun epoch(t: LocalDateTime) = t.toEpochSecond(ZoneOffset.UTC).toDouble()

    @Test
    fun recordingDayListsItsRecordingsAndTheMonthMarksIt() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "pw"), channelCount = 2, recorder = true).use { dvr ->
            dvr.addRecording(1, at(1, 10), at(1, 10, 5), 'M')
            // This recording crosses midnight. It is listed on day 1 with its end left at 00:10 on
            // day 2, and it also marks day 2 in the month.
            dvr.addRecording(1, at(1, 23, 50), at(2, 0, 10))
            dvr.addRecording(1, at(20, 8), at(20, 9))
            dvr.addRecording(2, at(7, 8), at(7, 9))
            val device = XiongmaiDevice(dvr.credentials())
            try {
                val files = device.recordings(1, epoch(at(1, 0)), epoch(at(2, 0)))
                assertEquals(listOf("2024-05-01 10:00:00", "2024-05-01 23:50:00"), files.map { it.beginText })
                assertEquals(listOf(RecordKind.Motion, RecordKind.Regular), files.map { it.kind })
                assertEquals(epoch(at(2, 0, 10)), files[1].end, 0.0)
                // Days 1 and 2 come from the recordings above and day 20 from the third. Channel
                // 2's day 7 does not count for channel 1.
                assertEquals(setOf(1, 2, 20), device.recordDays(1, 2024, 5))
            } finally {
                device.disconnect()
            }
        }
    }

    @Test
    fun recordingPlaysBackAsFrames() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "pw")).use { dvr ->
            dvr.addRecording(1, at(3, 12), at(3, 12, 1))
            val device = XiongmaiDevice(dvr.credentials())
            try {
                val file = device.recordings(1, epoch(at(3, 0)), epoch(at(4, 0))).single()
                // Taking only the first two frames ends the flow, and the timeout bounds a stalled
                // stream.
                val frames = withTimeout(30.seconds) { device.fetch(file).take(2).toList() }
                assertEquals(XiongmaiFrame.Kind.IFrame, frames[0].kind)
                assertEquals(FrameTime(2024u, 5u, 3u, 12u, 0u, 0u), frames[0].time)
                assertEquals(XiongmaiFrame.Kind.PFrame, frames[1].kind)
            } finally {
                device.disconnect()
            }
        }
    }
}
