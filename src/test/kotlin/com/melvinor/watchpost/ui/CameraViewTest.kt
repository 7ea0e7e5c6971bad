/*
 * Composes one camera's screen over a DeviceStore on MemoryStorage, with each test starting a
 * local device over DVRIP, RTSP, HTTP or ONVIF. LiveTestHost supplies drawing surfaces and records
 * the frame sizes a decoder was opened for. show adds the record, composes CameraScreen for
 * channel 1 and returns its ChannelRef. waitFor hands surfaces to the activity on every poll, so
 * video can start while the test waits on status text, saved pictures or recorded camera commands.
 */
package com.melvinor.watchpost.ui

import android.app.Application
import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.HTTPCameraSetup
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.PTZAxes
import com.melvinor.watchpost.core.Vendor
import com.melvinor.watchpost.stubs.DVRIPDevice
import com.melvinor.watchpost.stubs.HTTPCameraStub
import com.melvinor.watchpost.stubs.ONVIFStandIn
import com.melvinor.watchpost.stubs.RTSPCameraStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** One camera's view (picture, HD/SD, snapshot, camera control) through the real store against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Records in opened each width and height a decoder is opened with, read by the HD/SD test.
     */
    @get:Rule
    val host = LiveTestHost()

    /** Saves pictures in memory and remembers which one was opened. */
    private class PictureHost : AppHost {
        // Pictures in the order they were saved; the address returned for each is built from the
        // count so far.
        val saved = ArrayList<Pair<String, ByteArray>>()
        var viewed: String? = null
        override suspend fun savePicture(name: String, png: ByteArray): String {
            saved += name to png
            // The first save returns an address ending in /1 and the second one ending in /2, so
            // the test can derive the expected address from saved.size.
            return "content://media/external/images/media/${saved.size}"
        }
        override fun viewPicture(address: String) { viewed = address }
    }

    /**
     * Adds the record with password "secret", which matches the devices' admin login, and shows
     * only channel 1 in the screen's channel list.
     */
    private fun show(store: DeviceStore, record: DeviceRecord, appHost: AppHost = PictureHost()): ChannelRef {
        store.add(record, "secret")
        val ref = ChannelRef(record.id, 1)
        compose.setContent {
            CompositionLocalProvider(LocalStore provides store, LocalHost provides appHost) {
                CameraScreen(ref, listOf(ref), onBack = {})
            }
        }
        return ref
    }

    /**
     * Surfaces are given before done() is checked each time, so a view that appears mid-wait still
     * gets one to draw into.
     */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(30_000) { host.giveSurfaces(compose.activity); done() }

    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches the status line: size, then codec, then the vendor's protocolName, joined by middle
     * dots.
     */
    private fun status(size: String) = hasText("$size · H264 · ${Vendor.Xiongmai.protocolName}")

    @Test
    fun hdSdSwitchReconnectsWithTheOtherStream() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { dvr ->
            show(DeviceStore(MemoryStorage()), xiongmaiCamera("Gate", dvr.port, LiveTransport.Dvrip))
            waitFor { shown(status("352×288")) }
            compose.onNode(hasText("SD")).performClick()
            // The status may show the new size a moment before the decoder is opened for it.
            waitFor { shown(status("640×352")) && host.opened.distinct().size >= 2 }
            compose.onNode(hasText("HD")).assertExists()
            // distinct() removes repeated openings at the same size, leaving the two sizes in the
            // order the streams came up.
            assertEquals(listOf(352 to 288, 640 to 352), host.opened.distinct())
        }
    }

    @Test
    fun rtspFailureFallsBackToDvrip() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { dvr ->
            // The RTSP side knows no such stream, so the automatic transport goes on over DVRIP.
            RTSPCameraStub(streams = emptyMap()).use { rtsp ->
                show(DeviceStore(MemoryStorage()), xiongmaiCamera("Gate", dvr.port, LiveTransport.Auto, rtspPort = rtsp.port))
                // The status shows the DVRIP stream's size only once live video has come up over
                // the fallback.
                waitFor { shown(status("352×288")) }
            }
        }
    }

    @Test
    fun snapshotSavesThePaintedCameraPictureAsPng() {
        HTTPCameraStub().use { camera ->
            val pictures = PictureHost()
            val record = DeviceRecord(
                name = "Door", vendor = Vendor.HttpCamera, host = "127.0.0.1", port = camera.port, user = "",
                httpCamera = HTTPCameraSetup(profile = "dlink"), channels = listOf(ChannelInfo(1, "Door", ChannelInfo.Status.Online)),
            )
            show(DeviceStore(MemoryStorage()), record, pictures)
            // The HTTP camera's stream comes up as 320×240 JPEG before the snapshot is tried.
            waitFor { shown(hasText("320×240 · JPEG")) }
            // Until the painter has drawn a picture there is nothing to save; ask again every half second.
            var asked = 0L
            // asked starts at zero, so the first poll taps straight away; later taps are at least
            // 500 ms apart so saves do not pile up.
            waitFor {
                if (System.currentTimeMillis() - asked > 500) {
                    asked = System.currentTimeMillis()
                    compose.onNode(hasContentDescription(S.snapshot)).performClick()
                }
                pictures.saved.isNotEmpty()
            }
            // The saved notice may show a moment after the picture itself has been saved.
            waitFor { pictures.saved.isNotEmpty() && shown(hasText(S.snapshotSaved)) }
            val (name, png) = pictures.saved.last()
            assertEquals("Door", name)
            // Decodes the saved bytes to check they are a picture the same size as the camera's
            // stream.
            val picture = BitmapFactory.decodeByteArray(png, 0, png.size)
            assertEquals(320 to 240, picture.width to picture.height)
            // The stand-in's leftmost bar is light grey.
            val left = picture.getPixel(4, picture.height - 4)
            // Checks each of the red, green and blue bytes (shifts of 16, 8 and 0) of a pixel near
            // the bottom-left corner lies in 150..230.
            assertTrue(listOf(16, 8, 0).all { ((left shr it) and 0xFF) in 150..230 })

            // Tapping the notice opens the last saved picture, whose address must be the one
            // savePicture returned.
            compose.onNode(hasText(S.snapshotSaved)).performClick()
            assertEquals("content://media/external/images/media/${pictures.saved.size}", pictures.viewed)
        }
    }

    @Test
    fun heldCameraMoveReachesTheDeviceAndStopsOnRelease() {
        DVRIPDevice(users = mapOf("admin" to "secret")).use { dvr ->
            show(DeviceStore(MemoryStorage()), xiongmaiCamera("Gate", dvr.port, LiveTransport.Dvrip, axes = PTZAxes.PanTilt))
            val button = compose.onNode(hasContentDescription(S.panLeft))
            // Only down is sent, so the button stays held until up() below.
            button.performTouchInput { down(center) }
            waitFor { dvr.ptzCommands.isNotEmpty() }
            // The step is taken from the recorded command itself, so only channel 1, the direction
            // and stop=false are pinned.
            assertEquals(DVRIPDevice.PTZCommand(1, "DirectionLeft", dvr.ptzCommands[0].step, stop = false), dvr.ptzCommands[0])
            button.performTouchInput { up() }
            waitFor { dvr.ptzCommands.size >= 2 }
            // Releasing sends the same direction with stop set.
            assertEquals("DirectionLeft" to true, dvr.ptzCommands[1].let { it.command to it.stop })
        }
    }

    @Test
    fun heldFocusReachesAnOnvifCameraAndStopsOnRelease() {
        // Only the control panel is composed below, so no video is played from the RTSP port given
        // here.
        ONVIFStandIn(rtspPort = 554).use { onvif ->
            val record = DeviceRecord(
                name = "Gate", vendor = Vendor.Onvif, host = "127.0.0.1", port = onvif.port, user = onvif.user,
                ptzAxes = PTZAxes.Focus, channels = listOf(ChannelInfo(1, "Gate", ChannelInfo.Status.Online)),
            )
            val store = DeviceStore(MemoryStorage())
            store.add(record, "admin12345")
            val ref = ChannelRef(record.id, 1)
            // Just the control panel is shown, since this test needs only the focus button.
            compose.setContent {
                CompositionLocalProvider(LocalStore provides store) { CameraControlPanel(ref) }
            }
            val button = compose.onNode(hasContentDescription(S.focusFar))
            button.performTouchInput { down(center) }
            waitFor { onvif.focusMoves.isNotEmpty() }
            // Focusing far is sent as a move with a positive second value.
            assertTrue(onvif.focusMoves[0].second > 0)
            button.performTouchInput { up() }
            waitFor { onvif.focusStops.isNotEmpty() }
            // The stop must go to the same first value that the move used.
            assertEquals(onvif.focusMoves[0].first, onvif.focusStops[0])
        }
    }
}
