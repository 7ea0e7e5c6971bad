package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.HubStandIn
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A hub's admin API lists what was placed on it, and its relay reaches a device only with a known route token. */
class HubRelayTest {
    private val admin = "admin-secret"
    private val routerKey = "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA="

    private fun sha256(text: String) = PlatformDigest.sha256(text.encodeToByteArray()).toHex()

    /** A loopback device that echoes whatever it is sent. */
    private fun echoDevice(): ServerSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }

    @Test
    fun sitesListedAndDeviceReachedThroughRelay() = runBlocking {
        HubStandIn(admin).use { stand ->
            val hub = Hub(host = stand.host, port = stand.port, certificateSHA256 = stand.certificateSHA256)
            val api = HubAPI(hub.host, hub.port, hub.certificateSHA256, admin)
            assertEquals(stand.port, api.hub().relayPort)
            val placed = api.place("north", routerKey, sha256("site-token"))
            assertEquals("10.77.1.0/24", placed.site.network)
            api.addUser("north", "anna", sha256("anna-token"))
            assertEquals(listOf("north" to listOf("anna")), api.sites().map { it.name to it.users.map(HubUser::name) })
            assertEquals(listOf(routerKey), api.peers().map { it.publicKey })

            echoDevice().use { device ->
                val relay = hub.relay("anna-token", "127.0.0.0/8")!!
                assertEquals(RelayAnswer.Ok, SiteProbe.relay(relay, "127.0.0.1", device.localPort))
                HubRoutes.shared.set(listOf(relay))
                try {
                    val connection = TCPConnection("127.0.0.1", device.localPort)
                    connection.open()
                    connection.write("ping\r\n".encodeToByteArray())
                    assertEquals("ping", connection.readLine())
                    connection.close()
                } finally {
                    HubRoutes.shared.set(emptyList())
                }
            }
        }
    }

    @Test
    fun unknownTokensAndPinsAreRefused() = runBlocking {
        HubStandIn(admin).use { stand ->
            val hub = Hub(host = stand.host, port = stand.port, certificateSHA256 = stand.certificateSHA256)
            val api = HubAPI(hub.host, hub.port, hub.certificateSHA256, admin)
            api.place("north", routerKey, sha256("site-token"))
            api.addUser("north", "anna", sha256("anna-token"))
            api.removeUser("north", "anna")

            assertNull(hub.copy(certificateSHA256 = "not a fingerprint").relay("anna-token", "127.0.0.0/8"))
            val guessed = hub.relay("guessed-token", "127.0.0.0/8")!!
            assertEquals(RelayAnswer.BadToken, SiteProbe.relay(guessed, "127.0.0.1", 9))
            assertEquals(RelayAnswer.TokenRevoked, SiteProbe.relay(hub.relay("anna-token", "127.0.0.0/8")!!, "127.0.0.1", 9))
            HubRoutes.shared.set(listOf(guessed))
            try {
                assertTrue(runCatching { TCPConnection("127.0.0.1", 9).open() }.exceptionOrNull() is TCPError.Failed)
            } finally {
                HubRoutes.shared.set(emptyList())
            }

            assertTrue(runCatching { HubAPI(hub.host, hub.port, hub.certificateSHA256, "wrong").sites() }
                .exceptionOrNull() is HubAPIError.BadToken)
            assertTrue(runCatching { HubAPI(hub.host, hub.port, "ab".repeat(32), admin).sites() }
                .exceptionOrNull() is HubAPIError.Certificate)
        }
    }
}
