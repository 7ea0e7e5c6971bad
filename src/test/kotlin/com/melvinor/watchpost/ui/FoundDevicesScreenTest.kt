package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.melvinor.watchpost.core.DeviceDiscovery
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.stubs.XiongmaiSearchResponder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "Find devices", pointed at this machine: the stand-in answers the search, and its row fills the form. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FoundDevicesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun searchThisMachine() {
        // Set before setContent, so the search started by the screen already uses it.
        DeviceDiscovery.target = "127.0.0.1"
    }

    @After
    fun searchTheNetworkAgain() {
        // Null is the value that searches the network again.
        DeviceDiscovery.target = null
    }

    @Test
    fun foundStandInFillsTheFormAndIsAdded() {
        // Both servers close when their use blocks end, the responder first.
        DVRIPDevice(users = mapOf("admin" to "secret"), channelCount = 2).use { camera ->
            XiongmaiSearchResponder(dvripPort = camera.port, channels = 2).use { _ ->
                val store = DeviceStore(MemoryStorage())
                // Set only by onClose, which the screen calls after the device is added.
                var closed = false
                compose.setContent {
                    CompositionLocalProvider(LocalStore provides store) {
                        AddDeviceScreen(onClose = { closed = true }, page = AddPage.Found)
                    }
                }
                // The found row is clickable and shows the address; the form field with the same
                // text is matched later by its set-text action.
                val row = hasText("127.0.0.1") and hasClickAction()
                // Polls up to 20 seconds for the search answer to appear as a row.
                compose.waitUntil(20_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
                compose.onNode(row).performClick()

                // Back on the form, with the address, the port and the protocol of the answer.
                compose.onNode(hasText("127.0.0.1") and hasSetTextAction()).assertExists()
                // The port in the field is the DVRIPDevice's, taken from the responder's answer.
                compose.onNode(hasText(camera.port.toString()) and hasSetTextAction()).assertExists()
                compose.onNode(hasText(Vendor.Xiongmai.brand)).assertExists()
                // Fields are picked by position: index 3 takes the user and 4 the password, so
                // adding or reordering form fields breaks these lines.
                val fields = compose.onAllNodes(hasSetTextAction())
                fields[3].performTextReplacement("admin")
                fields[4].performTextReplacement("secret")
                compose.onNode(hasText(S.add) and hasClickAction()).performClick()
                // Adding connects to the device before closing, so up to 30 seconds are allowed.
                compose.waitUntil(30_000) { closed }

                val added = store.devices.single()
                assertEquals("127.0.0.1:${camera.port}", "${added.host}:${added.port}")
                // Two channels, matching channelCount and channels of 2 given to the servers.
                assertEquals(2, added.channels.size)
            }
        }
    }
}
