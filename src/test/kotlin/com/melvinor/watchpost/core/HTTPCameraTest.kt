package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.HTTPCameraStub
import javax.imageio.ImageIO
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** HTTPCameraDevice against a local HTTP camera stand-in of the dlink profile: identity, JPEG frames, PCM sound, refused login. */
class HTTPCameraTest {
    private fun device(port: Int, password: String) = HTTPCameraDevice(
        DeviceCredentials(host = "127.0.0.1", port = port, user = "admin", password = password,
            httpCamera = HTTPCameraSetup(profile = "dlink")),
    )

    @Test
    fun yieldsJpegFramesAndPcmSound() = runBlocking {
        HTTPCameraStub(user = "admin", password = "secret", identity = mapOf("model" to "M1", "macaddr" to "00:11:22:33:44:55")).use { cam ->
            withTimeout(20.seconds) {
                val device = device(cam.port, "secret")
                assertEquals("001122334455", device.connect().serial)
                val video = device.live(1, StreamQuality.Main, true).first() as RTSPMedia.Video
                assertEquals(VideoCodec.Jpeg, video.unit.codec)
                val image = ImageIO.read(video.unit.nalus[0].inputStream())
                assertEquals(cam.width to cam.height, image.width to image.height)
                val sound = (device.sound(1, true).first() as RTSPMedia.Audio).packet
                assertEquals(AudioPacket.Codec.Pcm16, sound.codec)
                assertEquals(cam.sampleRate, sound.sampleRate)
                assertTrue(sound.payload.isNotEmpty() && sound.payload.size % 2 == 0)
            }
        }
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        HTTPCameraStub(user = "admin", password = "secret").use { cam ->
            try {
                withTimeout(20.seconds) { device(cam.port, "wrong").live(1, StreamQuality.Main, true).first() }
                fail("a wrong password was let in")
            } catch (_: HTTPCameraError.Unauthorized) {
            }
        }
    }
}
