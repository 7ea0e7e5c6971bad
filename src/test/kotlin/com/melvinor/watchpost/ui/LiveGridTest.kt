/*
 * Plays live channels in CamerasScreen over a real DeviceStore against local DVRIPDevice and
 * RTSPCameraStub servers, with native graphics so video views can render. LiveTestHost, a second
 * rule, hands surfaces to new video views on each wait and records the decoder sizes opened and
 * the units decoded, which the tests read as proof that video flowed. Tiles are reached through
 * their titles with a long press; sound is checked through store.heard and a badge, and the HD
 * limit through store.gridQuality and disabled menu entries.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.StreamQuality
import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.stubs.RTSPCameraStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Cameras tab through the real store against the camera stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveGridTest {
    /**
     * Hosts the composed screen in a ComponentActivity, which LiveTestHost uses to find video
     * views.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val host = LiveTestHost()

    private fun showGrid(store: DeviceStore) = compose.setContent {
        // The grid gets its own LazyGridState and two callbacks that do nothing.
        CompositionLocalProvider(LocalStore provides store) { CamerasScreen(rememberLazyGridState(), {}, {}) }
    }

    /** Waits, handing surfaces to new video views as a window would. */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(30_000) { host.giveSurfaces(compose.activity); done() }

    /**
     * True when any node matches; never throws, so it serves for absence as well.
     */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Opens the tile menu of the channel titled [title] (a long press on the tile). */
    private fun tileMenu(title: String) =
        compose.onNode(hasClickAction() and hasAnySibling(hasAnyDescendant(hasText(title)))).performSemanticsAction(SemanticsActions.OnLongClick)

    @Test
    fun dvripAndRtspChannelsPlayInTheGrid() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { dvr ->
            RTSPCameraStub(streams = mapOf(xmPath(sub = true) to RTSPCameraStub.Stream())).use { rtsp ->
                val store = DeviceStore(MemoryStorage())
                // Both records share one DVRIPDevice port; Gate plays over DVRIP, Yard over RTSP
                // from the RTSP server.
                store.add(xiongmaiCamera("Gate", dvr.port, LiveTransport.Dvrip), "secret")
                store.add(xiongmaiCamera("Yard", dvr.port, LiveTransport.Rtsp, rtspPort = rtsp.port), "secret")
                showGrid(store)
                // The DVRIP sub stream is 352×288, the RTSP one 320×240: each tile's access units reach a decoder.
                waitFor { host.opened.containsAll(listOf(352 to 288, 320 to 240)) && host.decoded.get() > 20 }
                // After both tiles play, the status text built from 2 and 0 is expected on screen.
                assertTrue(shown(hasText(S.status(2, 0))))
            }
        }
    }

    @Test
    fun wrongPasswordShowsTheRefusalOnTheTile() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { dvr ->
            val store = DeviceStore(MemoryStorage())
            // The record carries "guess" while the device accepts only "secret".
            store.add(xiongmaiCamera("Gate", dvr.port, LiveTransport.Dvrip), "guess")
            showGrid(store)
            waitFor { shown(hasText(S.wrongPassword)) }
        }
    }

    @Test
    fun soundOnForOneChannelTurnsItOffForTheOther() {
        // The sub stream has no sound, so a heard tile opens an audio-only connection to the main stream.
        val streams = mapOf(xmPath(sub = true) to RTSPCameraStub.Stream(), xmPath(sub = false) to RTSPCameraStub.Stream(audio = true))
        RTSPCameraStub(streams = streams).use { rtsp ->
            val store = DeviceStore(MemoryStorage())
            // No DVRIP server listens on this port; both records play over RTSP from the same
            // server.
            val gate = xiongmaiCamera("Gate", 34567, LiveTransport.Rtsp, rtspPort = rtsp.port)
            val yard = xiongmaiCamera("Yard", 34567, LiveTransport.Rtsp, rtspPort = rtsp.port)
            store.add(gate, "secret")
            store.add(yard, "secret")
            showGrid(store)
            // Both sub-stream decoders must be open before sound is asked for.
            waitFor { host.opened.size >= 2 }
            // The badge sits in its own pill beside the title's.
            val soundBadge = { title: String -> hasContentDescription(S.soundOff) and hasParent(hasAnySibling(hasAnyDescendant(hasText(title)))) }

            tileMenu("Gate")
            compose.onNode(hasText(S.soundOn)).assertIsEnabled().performClick()
            // Three plays: two sub streams for the tiles and one audio-only play of the main
            // stream for Gate.
            waitFor { rtsp.plays >= 3 && shown(soundBadge("Gate")) }
            // Channel 1 of Gate is now the heard channel.
            assertEquals(ChannelRef(gate.id, 1), store.heard)

            tileMenu("Yard")
            compose.onNode(hasText(S.soundOn)).performClick()
            // A fourth play is the audio-only connection for Yard.
            waitFor { rtsp.plays >= 4 && shown(soundBadge("Yard")) }
            assertEquals(ChannelRef(yard.id, 1), store.heard)
            // Only one channel is heard at a time, so Gate's badge is gone once Yard's sound is
            // on.
            assertTrue(!shown(soundBadge("Gate")))
        }
    }

    @Test
    fun hdIsLimitedToTwoMainStreams() {
        val store = DeviceStore(MemoryStorage())
        // Offline channels: nothing connects, the menus still apply.
        val records = listOf("Gate", "Yard", "Door").map { xiongmaiCamera(it, 34567, LiveTransport.Dvrip, status = ChannelInfo.Status.Offline) }
        records.forEach { store.add(it, "secret") }
        showGrid(store)

        compose.onNode(hasContentDescription(S.grid)).performClick()
        // With three channels over the limit, all-in-HD is disabled and the limit message shows
        // store.mainStreamLimit.
        compose.onNode(hasText(S.allInHD)).assertIsNotEnabled()
        compose.onNode(hasText(S.hdLimit(store.mainStreamLimit))).assertExists()
        // All in SD first, so every tile starts on the sub stream before HD is counted.
        compose.onNode(hasText(S.allInSD)).performClick()

        for (title in listOf("Gate", "Yard")) {
            tileMenu(title)
            compose.onNode(hasText(S.switchToHD)).performClick()
        }
        // The two switched channels are on Main and the third is still Sub.
        assertEquals(listOf(StreamQuality.Main, StreamQuality.Main, StreamQuality.Sub), records.map { store.gridQuality(ChannelRef(it.id, 1)) })
        tileMenu("Door")
        // With the limit reached, the third tile's HD entry is disabled and the limit message is
        // shown again.
        compose.onNode(hasText(S.switchToHD)).assertIsNotEnabled()
        compose.onNode(hasText(S.hdLimit(store.mainStreamLimit))).assertExists()
    }

    companion object {
        /** The RTSP path a Xiongmai camera serves channel 1 on for admin/secret. */
        fun xmPath(sub: Boolean) = "/user=admin&password=secret&channel=1&stream=${if (sub) 1 else 0}.sdp"
    }
}
