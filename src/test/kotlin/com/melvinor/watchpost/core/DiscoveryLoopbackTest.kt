package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.ISAPIStandIn
import com.melvinor.watchpost.stubs.MDNSResponder
import com.melvinor.watchpost.stubs.ONVIFStandIn
import com.melvinor.watchpost.stubs.SADPResponder
import com.melvinor.watchpost.stubs.SSDPResponder
import com.melvinor.watchpost.stubs.WSDiscoveryResponder
import com.melvinor.watchpost.stubs.XiongmaiSearchResponder
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The network search, pointed at this machine, finds the stand-in devices by every query it sends. */
class DiscoveryLoopbackTest {
    @Test
    fun findsTheStandInsOnLoopback() = runBlocking {
        DeviceDiscovery.target = "127.0.0.1"
        try {
            ISAPIStandIn(rtspPort = 8554).use { isapi ->
                ONVIFStandIn(rtspPort = 8554).use { onvif ->
                    XiongmaiSearchResponder(dvripPort = 34600, serial = "abc123def456").use { _ ->
                        SADPResponder(isapi).use { _ ->
                            WSDiscoveryResponder(onvif).use { _ ->
                                val found = DeviceDiscovery.scan(2.seconds).toList().last().single()
                                assertEquals("127.0.0.1", found.host)
                                assertEquals(setOf(DiscoveredDevice.Source.Xiongmai, DiscoveredDevice.Source.Sadp,
                                    DiscoveredDevice.Source.Onvif), found.sources)
                                assertEquals(34600, found.dvripPort)
                                assertEquals("abc123def456", found.serial)
                                assertEquals(isapi.port, found.httpPort)
                                assertEquals(onvif.deviceService, found.onvifURL)
                                assertEquals(onvif.model, found.onvifHardware)
                            }
                        }
                    }
                }
            }
            SSDPResponder("Maker", "Model-1", "Porch").use { _ ->
                MDNSResponder(listOf(MDNSResponder.Service("_onvif._tcp", "Porch camera", 8080))).use { _ ->
                    val done = DeviceDiscovery.sweep().toList().last()
                    assertEquals(SweepProgress.Phase.Done, done.phase)
                    val device = done.devices.single()
                    assertEquals("127.0.0.1", device.host)
                    assertTrue(device.sources.containsAll(setOf(DiscoveredDevice.Source.Ssdp, DiscoveredDevice.Source.Mdns)))
                    assertTrue(device.fingerprint!!.hints.containsAll(
                        listOf("SSDP: Maker · Model-1 · Porch", "mDNS: Porch camera (_onvif._tcp)")))
                }
            }
        } finally {
            DeviceDiscovery.target = null
        }
    }
}
