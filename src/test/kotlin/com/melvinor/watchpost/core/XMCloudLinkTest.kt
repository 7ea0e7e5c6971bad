package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.stubs.XMCloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** A device added by cloud serial: DVRIP runs through the cloud tunnel to list its channels; a serial the cloud
 *  does not see online is reported offline. */
class XMCloudLinkTest {
    private fun cloudDevice(serial: String) =
        XiongmaiDevice(DeviceCredentials(host = serial, port = 34567, user = "admin", password = "s3cret", cloud = true))

    @Test
    fun cloudDeviceListsItsChannelsAndAnUnknownSerialIsOffline(): Unit = runBlocking {
        DVRIPDevice(users = mapOf("admin" to "s3cret"), channelCount = 2).use { dvr ->
            XMCloudStandIn(mapOf("0123456789abcdef" to dvr.port)).use { cloud ->
                val saved = Triple(XMCloudMessage.dispatcherHost, XMCloudMessage.dispatcherPort, XMCloudMessage.statusPort)
                XMCloudMessage.dispatcherHost = "127.0.0.1"
                XMCloudMessage.dispatcherPort = cloud.port
                XMCloudMessage.statusPort = cloud.port
                val device = cloudDevice("0123456789abcdef")
                try {
                    val channels = device.channels()
                    assertEquals(listOf(1, 2), channels.map { it.number })
                    assertEquals(listOf("Camera 1", "Camera 2"), channels.map { it.name })
                    assertThrows(XMCloudError.Offline::class.java) { runBlocking { cloudDevice("fedcba9876543210").channels() } }
                } finally {
                    device.disconnect()
                    XMCloudMessage.dispatcherHost = saved.first
                    XMCloudMessage.dispatcherPort = saved.second
                    XMCloudMessage.statusPort = saved.third
                }
            }
        }
    }
}
