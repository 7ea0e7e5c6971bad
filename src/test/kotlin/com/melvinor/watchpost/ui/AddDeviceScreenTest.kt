package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.HTTPCameraProfile
import com.melvinor.watchpost.core.HTTPCameraSetup
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.stubs.HTTPCameraStub
import com.melvinor.watchpost.stubs.ISAPIStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Adding a device by address through the form, against the DVRIP, ISAPI and HTTP camera stand-ins on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddDeviceScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private var closed = false

    private fun show(store: DeviceStore) {
        compose.setContent {
            CompositionLocalProvider(LocalStore provides store) {
                AddDeviceScreen(onClose = { closed = true })
            }
        }
    }

    /** The form's text fields, in order: host, port, name, user, password. */
    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    private fun fill(host: String, port: Int, user: String, password: String) {
        field(0).performTextReplacement(host)
        field(1).performTextReplacement(port.toString())
        field(3).performTextReplacement(user)
        field(4).performTextReplacement(password)
    }

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Taps a row of the form, which may lie below the fold. */
    private fun tapRow(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun dvripRecorderIsAddedByAddressAndAnEmptyAddressIsRefused() {
        DVRIPDevice(users = mapOf("admin" to "secret"), channelCount = 4, recorder = true).use { nvr ->
            val store = DeviceStore(MemoryStorage())
            show(store)
            compose.onNode(hasText(S.add) and hasClickAction()).assertIsNotEnabled()

            fill("127.0.0.1", nvr.port, "admin", "secret")
            tap(S.add)
            compose.waitUntil(30_000) { closed }

            val added = store.devices.single()
            assertEquals(Vendor.Xiongmai to "127.0.0.1:${nvr.port}", added.vendor to "${added.host}:${added.port}")
            assertEquals("NVR · 127.0.0.1", added.name)
            assertEquals(4, added.channels.size)
            assertTrue("the first device goes to Cameras", added.inLive)
            assertEquals("secret", store.credentials(added).password)
            assertEquals(added.channels.map { it.number }, store.allChannels.map { it.channel })
        }
    }

    @Test
    fun isapiCameraIsAddedByAddressNextToAnotherDevice() {
        ISAPIStandIn(rtspPort = 554, user = "admin", password = "admin12345").use { camera ->
            val store = DeviceStore(MemoryStorage())
            store.add(DeviceRecord(name = "Gate", vendor = Vendor.Xiongmai, host = "127.0.0.9", port = 34567, user = "admin"), "")
            show(store)
            tap(S.protocol)
            compose.onNodeWithText(Vendor.Hikvision.brand).performClick()
            // The vendor moved the untouched port to its own default.
            compose.onNode(hasText("80") and hasSetTextAction()).assertExists()

            fill("127.0.0.1", camera.port, "admin", "admin12345")
            tap(S.add)
            compose.waitUntil(30_000) { closed }

            val added = store.devices.last()
            assertEquals(2, store.devices.size)
            assertEquals(Vendor.Hikvision to camera.port, added.vendor to added.port)
            assertEquals("Camera · 127.0.0.1", added.name)
            assertEquals(1, added.channels.size)
            assertFalse("only the first device goes to Cameras by itself", added.inLive)
        }
    }

    @Test
    fun httpCameraIsAddedByAddressWithTheProfileItsInfoPageNames() {
        HTTPCameraStub(user = "admin", password = "door-7").use { camera ->
            val store = DeviceStore(MemoryStorage())
            show(store)
            tap(S.protocol)
            compose.onNodeWithText(Vendor.HttpCamera.brand).performClick()
            fill("127.0.0.1", camera.port, "admin", "door-7")
            tap(S.add)
            compose.waitUntil(30_000) { closed }

            assertEquals(HTTPCameraSetup(profile = HTTPCameraProfile.dlink.id), store.devices.single().httpCamera)
        }
    }

    @Test
    fun wrongPasswordIsReportedAndNothingIsAdded() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { camera ->
            val store = DeviceStore(MemoryStorage())
            show(store)
            fill("127.0.0.1", camera.port, "admin", "guess")
            tapRow(S.testConnection)
            compose.waitUntil(30_000) { compose.onAllNodes(hasText(S.wrongPassword)).fetchSemanticsNodes().isNotEmpty() }

            assertTrue(store.devices.isEmpty())
            assertFalse(closed)
        }
    }

    @Test
    fun failedCheckPointsAtTheProtocolThatAnswersThere() {
        ISAPIStandIn(rtspPort = 554).use { camera ->
            show(DeviceStore(MemoryStorage()))
            // DVRIP, the form's first protocol, asked at the port where ISAPI answers.
            fill("127.0.0.1", camera.port, "admin", "admin12345")
            tapRow(S.testConnection)
            val hint = S.hintOtherProtocol(Vendor.Xiongmai.protocolName, Vendor.Hikvision.protocolName)
            compose.waitUntil(45_000) { compose.onAllNodes(hasText(hint)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
