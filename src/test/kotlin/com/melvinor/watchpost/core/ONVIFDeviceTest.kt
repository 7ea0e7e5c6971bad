package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.ONVIFStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** An ONVIF camera behind WS-Security logins, as the app reads its clock and steers it. */
class ONVIFDeviceTest {
    @Test
    fun answersAndSetsItsTimeAndMovesAndStops() = runBlocking {
        // The camera's clock runs a day ahead: the logins only pass when they are stamped on its clock.
        ONVIFStandIn(rtspPort = 8554, clockSkew = 86_400).use { onvif ->
            val device = ONVIFDevice(DeviceCredentials("127.0.0.1", onvif.port, 8554, "admin", "admin12345"))
            val clock = device.readSetting("device/SystemDateAndTime")!!
            val time = ONVIFClock.date(clock)!!
            assertTrue(Math.abs(time - (System.currentTimeMillis() / 1000 + 86_400)) < 5)
            // Setting the clock moves it; the next call is stamped on the new clock.
            device.setTime(1_700_000_000.0)
            assertTrue(Math.abs(ONVIFClock.date(device.readSetting("device/SystemDateAndTime")!!)!! - 1_700_000_000) < 5)

            device.ptzMove(1, PTZMotion(pan = 0.5))
            device.ptzStop(1)
            assertEquals(listOf(ONVIFStandIn.Move("main_1", 0.5, 0.0, null)), onvif.moves)
            assertEquals(listOf(ONVIFStandIn.Stop("main_1", panTilt = true, zoom = true)), onvif.stops)
            device.disconnect()
        }
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        ONVIFStandIn(rtspPort = 8554).use { onvif ->
            val device = ONVIFDevice(DeviceCredentials("127.0.0.1", onvif.port, 8554, "admin", "wrong"))
            try {
                device.connect()
                fail("a wrong password was let in")
            } catch (_: ONVIFError.Unauthorized) {
            }
            device.disconnect()
        }
    }
}
