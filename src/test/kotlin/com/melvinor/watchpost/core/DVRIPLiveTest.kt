package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.DVRIPDevice
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Live view over DVRIP: H.264 access units from the device's media link, and camera moves sent to it. */
class DVRIPLiveTest {
    private fun DVRIPDevice.credentials() =
        DeviceCredentials(host = "127.0.0.1", port = port, user = "admin", password = "pw")

    @Test
    fun liveYieldsH264AccessUnits() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "pw"), channelCount = 2).use { dvr ->
            val device = XiongmaiDevice(dvr.credentials())
            val units = withTimeout(30.seconds) {
                device.live(2, StreamQuality.Main, countStalls = false)
                    .filterIsInstance<RTSPMedia.Video>().take(3).toList().map { it.unit }
            }
            assertTrue(units[0].isKeyframe)
            assertEquals(VideoCodec.H264, units[0].codec)
            assertTrue(units[0].nalus.map { it[0].toInt() and 0x1F }.containsAll(listOf(7, 8, 5)))
            assertFalse(units[1].isKeyframe)
            assertEquals(3600u, units[1].timestamp - units[0].timestamp)
        }
    }

    @Test
    fun cameraMoveAndStopReachTheDevice() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "pw"), channelCount = 2).use { dvr ->
            val device = XiongmaiDevice(dvr.credentials())
            try {
                device.ptzMove(2, PTZMotion(pan = 1.0))
                device.ptzStop(2)
                withTimeout(5.seconds) { while (dvr.ptzCommands.size < 2) delay(20) }
                assertEquals(
                    listOf(
                        DVRIPDevice.PTZCommand(2, "DirectionRight", 8, stop = false),
                        DVRIPDevice.PTZCommand(2, "DirectionRight", 1, stop = true),
                    ),
                    dvr.ptzCommands,
                )
            } finally {
                device.disconnect()
            }
        }
    }
}
