package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.HikConnectStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

/** Signing in to Hik-Connect (sent on to the account's region) lists the account's own devices with their cameras;
 *  a wrong password is refused; a device shared and accepted reads back with its grant. */
class HikConnectAccountTest {
    private val cloud = HikConnectStandIn()
    private val saved = HikConnectAPI.loginDomain to HikConnectAPI.scheme

    @Before
    fun pointAtStandIn() {
        HikConnectAPI.loginDomain = cloud.domain
        HikConnectAPI.scheme = "http"
        cloud.addAccount("owner", "pa55word")
        cloud.addAccount("neighbour", "other")
        cloud.addDevice("owner", "DS0001", "Gate", "DS-7604NI", listOf("Yard", "Door"))
        cloud.addDevice("neighbour", "DS0002", "Shed", "DS-2CD", listOf("Shed"))
    }

    @After
    fun restore() {
        HikConnectAPI.loginDomain = saved.first
        HikConnectAPI.scheme = saved.second
        cloud.close()
    }

    @Test
    fun signInListsTheAccountsDevices() = runBlocking {
        val devices = HikConnectAccount("owner", "pa55word").devices()
        assertEquals(listOf("DS0001"), devices.map { it.serial })
        assertEquals("Gate", devices[0].name)
        assertEquals(true, devices[0].online)
        assertEquals(listOf(HikConnectDevice.Channel(1, "Yard"), HikConnectDevice.Channel(2, "Door")), devices[0].channels)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val account = HikConnectAccount("owner", "guess")
        assertThrows(HikConnectError.BadCredentials::class.java) { runBlocking { account.devices() } }
    }

    @Test
    fun sharedDeviceReadsBackWithItsGrant() = runBlocking {
        val owner = HikConnectAccount("owner", "pa55word")
        val neighbour = HikConnectAccount("neighbour", "other")
        owner.give("neighbour", devices = listOf(HikConnectShareOffer("DS0001", HikConnectSharePermission(3), listOf(2))))
        neighbour.accept(neighbour.invitations().single().id)
        val shared = owner.shares().single().devices.single()
        assertEquals(3 to "AGREE", shared.permission.rawValue to shared.status)
        assertEquals(listOf(HikConnectDevice.Channel(2, "Door")), neighbour.devices().single { it.serial == "DS0001" }.channels)
    }
}
