package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.ISAPIStandIn
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** A Hikvision-like device reached over ISAPI with a Digest login, as the app adds and browses it. */
class ISAPIDeviceTest {
    @Test
    fun cameraConnectsAndListsItsChannel() = runBlocking {
        ISAPIStandIn(rtspPort = 8554, user = "admin", password = "s3cret!").use { isapi ->
            val device = HikvisionDevice(DeviceCredentials("127.0.0.1", isapi.port, 8554, "admin", "s3cret!"))
            val info = device.connect()
            assertEquals(DeviceInfo.Kind.Camera, info.kind)
            assertEquals(isapi.serial, info.serial)
            val channels = device.channels()
            assertEquals(listOf(1), channels.map { it.number })
            assertEquals("1920×1080", channels[0].resolution)
            assertEquals("rtsp://admin:s3cret%21@127.0.0.1:8554" + ISAPIStandIn.livePath(1), device.streamURL(1, StreamQuality.Main))
            device.disconnect()
        }
    }

    @Test
    fun recorderDayListsItsRecordings() = runBlocking {
        ISAPIStandIn(rtspPort = 8554, recorder = true, utcOffset = 3 * 3600).use { isapi ->
            val east = ZoneOffset.ofHours(3)
            fun at(h: Int, m: Int, s: Int = 0, day: Int = 1) = LocalDateTime.of(2024, 5, day, h, m, s).toEpochSecond(east)
            isapi.addRecording(2, at(10, 0), at(10, 0, 25), "motion")
            isapi.addRecording(2, at(11, 0), at(11, 0, 20))
            isapi.addRecording(2, at(9, 0, day = 7), at(9, 5, day = 7))
            isapi.addRecording(3, at(12, 0), at(12, 5))
            val device = HikvisionDevice(DeviceCredentials("127.0.0.1", isapi.port, 8554, "admin", "admin12345"))

            val files = device.recordings(2, at(0, 0).toDouble(), at(0, 0, day = 2).toDouble())
            assertEquals(listOf("2024-05-01 10:00:00", "2024-05-01 10:00:10", "2024-05-01 10:00:20",
                "2024-05-01 11:00:00", "2024-05-01 11:00:10"), files.map { it.beginText })
            assertEquals(listOf(RecordKind.Motion, RecordKind.Regular), files.map { it.kind }.distinct())
            assertEquals(setOf(1, 7), device.recordDays(2, 2024, 5))
            device.disconnect()
        }
    }
}
