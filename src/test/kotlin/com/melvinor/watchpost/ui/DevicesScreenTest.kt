/*
 * Drives the Devices tab over a real DeviceStore on memory storage, provided through LocalStore,
 * holding a two-channel recorder and a camera with no channels. Nodes are found by text, content
 * description and click action, and results are checked both on screen and in the store. The first
 * lambda given to DevicesScreen receives the ChannelRef a tap opens; the other nine do nothing.
 * The last test swaps DevicesScreen for CameraScreen through a state variable, so a setting chosen
 * in the device menu can be seen in the camera view within one composition.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.Vendor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Devices tab over the real store: search, a device's channels, and its menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DevicesScreenTest {
    /**
     * The rule starts a ComponentActivity that hosts setContent and answers the node finders.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val store = DeviceStore(MemoryStorage())
    /**
     * The channels are Gate and Porch, so a search for "porch" can match this recorder only
     * through a channel name.
     */
    private val recorder = DeviceRecord(
        name = "Yard NVR", vendor = Vendor.Xiongmai, host = "127.0.0.9", port = 34567, user = "admin", inLive = false,
        channels = listOf(ChannelInfo(1, "Gate", ChannelInfo.Status.Online), ChannelInfo(2, "Porch", ChannelInfo.Status.Online)),
    )
    /**
     * No channels are given, so only its own name could match a search.
     */
    private val camera = DeviceRecord(
        name = "Office", vendor = Vendor.Hikvision, host = "127.0.0.10", port = 80, user = "admin", inLive = false,
    )
    /**
     * Set by the first DevicesScreen callback when a channel row is tapped; stays null otherwise.
     */
    private var opened: ChannelRef? = null

    /**
     * fetchSemanticsNodes returns an empty list rather than throwing, so this works for checking
     * absence too.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun showTab() {
        store.add(recorder, "")
        store.add(camera, "")
        compose.setContent {
            CompositionLocalProvider(LocalStore provides store) {
                // Only the first callback is recorded; the nine others are empty lambdas.
                DevicesScreen({ opened = it }, {}, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
    }

    @Test
    fun searchFindsTheDeviceByItsChannelAndTheChannelOpens() {
        showTab()
        assertTrue(shown("Yard NVR") && shown("Office"))

        // hasSetTextAction picks the single text field; onNode fails if there is more than one.
        // The test types lower-case "porch" against "Porch" and expects a match.
        compose.onNode(hasSetTextAction()).performTextReplacement("porch")
        compose.waitForIdle()
        assertTrue(shown("Yard NVR"))
        // The camera has no channel called Porch, so the search hides it.
        assertTrue(!shown("Office"))

        // Tapping the device row shows its channels, and the channel row is then found by its
        // label.
        compose.onNode(hasText("Yard NVR") and hasClickAction()).performClick()
        compose.onNode(hasText(S.channelNumber(2) + " · Porch") and hasClickAction()).performClick()
        // The callback received the recorder's id with channel 2.
        assertEquals(ChannelRef(recorder.id, 2), opened)
    }

    @Test
    fun deviceIsRemovedFromItsMenuAfterConfirmation() {
        showTab()
        // The menu button carries the device name as its content description, which keeps it apart
        // from the row's text.
        compose.onNode(hasContentDescription("Office") and hasClickAction()).performClick()
        compose.onNode(hasText(S.removeDevice) and hasClickAction()).performClick()
        // Nothing is removed until this confirmation button is pressed.
        compose.onNode(hasText(S.remove) and hasClickAction()).performClick()
        compose.waitForIdle()

        // Only the recorder is left in the store.
        assertEquals(listOf(recorder.id), store.devices.map { it.id })
        assertTrue(!shown("Office"))
    }

    @Test
    fun cameraControlsTurnedOnFromTheMenuShowInTheCameraView() {
        store.add(recorder, "")
        // Held in Compose state, so setting it recomposes the content into CameraScreen.
        var open by mutableStateOf<ChannelRef?>(null)
        compose.setContent {
            CompositionLocalProvider(LocalStore provides store) {
                // The opened channel is passed alone as the list CameraScreen can move through.
                open?.let { CameraScreen(it, listOf(it), onBack = {}) }
                    ?: DevicesScreen({ open = it }, {}, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
        // Opens the device menu and picks an entry; performScrollTo brings entries below the fold
        // into view before the click.
        fun choose(entry: String) {
            compose.onNode(hasContentDescription("Yard NVR") and hasClickAction()).performClick()
            compose.onNode(hasText(entry) and hasClickAction()).performScrollTo().performClick()
            compose.waitForIdle()
        }
        choose(S.transportDvrip)
        // The transport choice is stored on the device record right away.
        assertEquals(LiveTransport.Dvrip, store.device(recorder.id)?.liveTransport)
        // The effect of this choice is checked only in the camera view below.
        choose(S.axisPanTilt)

        compose.onNode(hasText("Yard NVR") and hasClickAction()).performClick()
        compose.onNode(hasText(S.channelNumber(1) + " · Gate") and hasClickAction()).performClick()
        // The pan-left control is expected on the camera screen once pan and tilt is turned on for
        // the device.
        compose.onNode(hasContentDescription(S.panLeft)).assertExists()
    }
}
