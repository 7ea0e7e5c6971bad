package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.DVRIPDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

/** Device settings over DVRIP: a config block written reads back, an added account is listed, a restart is sent. */
class DVRIPSettingsTest {
    private fun DVRIPDevice.credentials(user: String = "admin", password: String = "pw") =
        DeviceCredentials(host = "127.0.0.1", port = port, user = user, password = password)

    @Test
    fun configWriteReadsBack() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "pw"), channelCount = 2).use { dvr ->
            val device = XiongmaiDevice(dvr.credentials())
            try {
                val block = XiongmaiBlocks.block("Detect.MotionDetect")!!
                val old = device.session().read(block)!!
                val second = JSONValue.Object(old[1]!!.obj!! + ("Level" to JSONValue.Number(6.0)))
                val new = JSONValue.Array(listOf(old[0]!!, second))
                assertEquals(DVRIPClient.SetResult.Ok, device.session().write(block, old, new))
                assertEquals(new, device.session().read(block))
            } finally {
                device.disconnect()
            }
        }
    }

    @Test
    fun addedUserShowsInTheListAndSignsIn(): Unit = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "pw")).use { dvr ->
            val device = XiongmaiDevice(dvr.credentials())
            val guest = XiongmaiDevice(dvr.credentials("guest", "g-pass"))
            try {
                val user = XiongmaiUser(name = "guest", group = "user", permissions = listOf("Monitor_1"))
                device.session().addUser(user, "g-pass")
                val listed = device.session().accounts().user("guest")
                assertNotNull(listed)
                assertEquals(listOf("Monitor_1"), listed!!.permissions)
                assertEquals("user", listed.group)
                guest.connect()
            } finally {
                guest.disconnect()
                device.disconnect()
            }
        }
    }

    @Test
    fun rebootReachesTheDevice() = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "pw")).use { dvr ->
            val device = XiongmaiDevice(dvr.credentials())
            try {
                device.session().reboot()
                assertEquals(1, dvr.rebootCount)
            } finally {
                device.disconnect()
            }
        }
    }
}
