package com.melvinor.watchpost.core

import com.melvinor.watchpost.stubs.RTSPCameraStub
import com.melvinor.watchpost.stubs.TestPatternH264
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** RTSPStream against a local RTSP stand-in: live video and sound, a recorded track from its Range time, a refused login; an encrypted unit opened by its key. */
class RTSPStreamTest {
    private fun types(unit: VideoAccessUnit) = unit.nalus.map { it[0].toInt() and 0x1F }

    @Test
    fun liveStreamDeliversParameterSetsKeyframeAndSound() = runBlocking {
        RTSPCameraStub(streams = mapOf("/Streaming/Channels/101" to RTSPCameraStub.Stream(audio = true)),
            user = "admin", password = "p@ss:1").use { cam ->
            val stream = RTSPStream.of("rtsp://admin:p%40ss%3A1@127.0.0.1:${cam.port}/Streaming/Channels/101")!!
            try {
                withTimeout(20.seconds) {
                    val media = stream.start()
                    assertEquals(VideoCodec.H264, stream.info?.codec)
                    assertEquals(AudioPacket.Codec.ALaw, stream.info?.audio)
                    // The flow is collected once, as the player does: up to the first P unit and the first sound.
                    val video = mutableListOf<VideoAccessUnit>()
                    var sound: AudioPacket? = null
                    media.first { m ->
                        when (m) {
                            is RTSPMedia.Video -> video += m.unit
                            is RTSPMedia.Audio -> if (sound == null) sound = m.packet
                        }
                        sound != null && video.any { !it.isKeyframe }
                    }
                    val first = video.first()
                    assertTrue(first.isKeyframe)
                    assertTrue(types(first).containsAll(listOf(7, 8, 5)))
                    // The IDR came in FU-A fragments and is rebuilt byte for byte.
                    val idr = RTSPCameraStub.annexB(TestPatternH264.frames(320, 240, 50)[0]).first { (it[0].toInt() and 0x1F) == 5 }
                    assertTrue(idr.size > RTSPCameraStub.MTU)
                    assertArrayEquals(idr, first.nalus.first { (it[0].toInt() and 0x1F) == 5 })
                    assertEquals(listOf(1), types(video.first { !it.isKeyframe }))
                    assertEquals(AudioPacket.Codec.ALaw, sound!!.codec)
                    assertEquals(160, sound!!.payload.size)
                }
            } finally {
                stream.stop()
            }
        }
    }

    @Test
    fun recordedTrackPlaysFromRangeTime() = runBlocking {
        RTSPCameraStub(streams = mapOf("/Streaming/tracks/101" to RTSPCameraStub.Stream(recorded = true)),
            user = "admin", password = "secret").use { cam ->
            val from = 1_700_000_000.0
            val fromClock = HikvisionArchiveTime.clock(from, 0)
            val toClock = HikvisionArchiveTime.clock(from + 4, 0)
            // The URL and PLAY headers as the Hikvision archive builds them.
            val stream = RTSPStream.of(
                "rtsp://admin:secret@127.0.0.1:${cam.port}/Streaming/tracks/101?starttime=$fromClock&endtime=$toClock",
                traffic = TrafficKind.Archive,
            )!!
            try {
                withTimeout(20.seconds) {
                    val media = stream.start(play = listOf("Range" to "clock=$fromClock-$toClock", "Rate-Control" to "no"))
                    val units = media.filterIsInstance<RTSPMedia.Video>().map { it.unit }
                    val first = units.first()
                    assertTrue(first.isKeyframe)
                    val anchor = stream.recordingAnchor ?: return@withTimeout fail("no recording time tag")
                    assertEquals(from, anchor.date(0), 0.0)
                    assertEquals(0, (first.timestamp - anchor.rtpTimestamp).toInt())
                }
            } finally {
                stream.stop()
            }
        }
    }

    @Test
    fun encryptedKeyframeKeepsItsNALHeader() {
        val idr = byteArrayOf(0x65) + ByteArray(32) { it.toByte() }
        val aes = Cipher.getInstance("AES/ECB/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec("ABCDEF".encodeToByteArray().copyOf(16), "AES"))
        // RTP with the Hikvision 0x4000 extension that marks an encrypted payload, one whole NAL unit, marker set.
        val packet = byteArrayOf(0x90.toByte(), 0x80.toByte(), 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0x40, 0, 0, 0) +
            idr.copyOf(1) + aes.doFinal(idr, 1, 32)
        val units = RTPDepacketizer(VideoCodec.H264, emptyList(), HikvisionStreamCipher.of("ABCDEF")).push(packet)
        assertArrayEquals(idr, units.single().nalus.single())
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        RTSPCameraStub(streams = mapOf("/Streaming/Channels/101" to RTSPCameraStub.Stream()),
            user = "admin", password = "secret").use { cam ->
            // "localhost": the refusal backs this host off, the other tests use 127.0.0.1.
            val stream = RTSPStream.of("rtsp://admin:wrong@localhost:${cam.port}/Streaming/Channels/101")!!
            try {
                withTimeout(20.seconds) { stream.start() }
                fail("a wrong password was let in")
            } catch (_: RTSPError.Unauthorized) {
            } finally {
                stream.stop()
            }
        }
    }
}
