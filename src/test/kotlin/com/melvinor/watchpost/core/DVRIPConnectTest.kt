package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.DVRIPDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Adding a DVRIP device: it signs in, tells what it is and lists its channels; a wrong password is refused. */
class DVRIPConnectTest {
    private fun DVRIPDevice.credentials(password: String) =
        DeviceCredentials(host = "127.0.0.1", port = port, user = "admin", password = password)

    @Test
    fun recorderConnectsAndListsItsChannels() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "s3cret"), channelCount = 3, recorder = true).use { dvr ->
            val device = XiongmaiDevice(dvr.credentials("s3cret"))
            try {
                assertEquals(DeviceInfo.Kind.Recorder, device.connect().kind)
                val channels = device.channels()
                assertEquals(listOf(1, 2, 3), channels.map { it.number })
                assertEquals(listOf("Camera 1", "Camera 2", "Camera 3"), channels.map { it.name })
                assertEquals(ChannelInfo.Status.Online, channels[2].status)
                assertEquals("640x352", channels[2].resolution)
                assertEquals("127.0.0.1", channels[2].sourceHost)
            } finally {
                device.disconnect()
            }
        }
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "s3cret")).use { dvr ->
            val device = XiongmaiDevice(dvr.credentials("guess"))
            val error = assertThrows(DVRIPError.LoginFailed::class.java) { runBlocking { device.connect() } }
            assertEquals(203, error.code)
            assertEquals(true, AddressCheck.isRefusal(error))
        }
    }
}
