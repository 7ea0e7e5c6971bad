package com.melvinor.watchpost.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.PixelFormat
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.media.ImageReader
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.LiveTransport
import com.melvinor.watchpost.core.PTZAxes
import com.melvinor.watchpost.core.Vendor
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import org.junit.rules.ExternalResource
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView

/**
 * What the live tests need from the host under Robolectric: an H.264 "hardware" decoder registered with the
 * MediaCodec shadow that counts the access units it is fed (and the picture sizes it was opened for), and real
 * surfaces handed to the app's SurfaceViews, whose holders Robolectric never creates. Use with native graphics.
 */
class LiveTestHost : ExternalResource() {
    val decoded = AtomicInteger()
    /** Widths × heights the decoders were configured with, in order. */
    val opened: MutableList<Pair<Int, Int>> = Collections.synchronizedList(ArrayList())
    private val given = HashSet<SurfaceView>()
    private val readers = ArrayList<ImageReader>()

    fun registerDecoder() {
        // The decoder's own description: the platform looks it up by name once a codec is made.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false).setIsHardwareAccelerated(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                        .setIsEncoder(false).build(),
                ).build(),
        )
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 16, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                decoded.incrementAndGet()
                output.put(ByteArray(output.remaining()))
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                opened += format.getInteger(MediaFormat.KEY_WIDTH) to format.getInteger(MediaFormat.KEY_HEIGHT)
            }
        }))
    }

    fun clear() = ShadowMediaCodec.clearCodecs()

    /** As a test rule: the decoder is there for the test and gone after it. */
    override fun before() = registerDecoder()

    override fun after() = clear()

    /** Gives every SurfaceView in [activity] that has none yet a surface, as a real window would. */
    fun giveSurfaces(activity: Activity) {
        for (view in surfaceViews(activity.window.decorView)) {
            if (!given.add(view)) continue
            // An image reader's surface takes both a decoder's output and canvas drawing.
            val reader = ImageReader.newInstance(640, 360, PixelFormat.RGBA_8888, 2).also { readers += it }
            val holder = Holder(reader.surface)
            val shadow = Shadow.extract<ShadowSurfaceView>(view)
            for (callback in shadow.fakeSurfaceHolder.callbacks.toList()) callback.surfaceCreated(holder)
        }
    }

    private fun surfaceViews(view: View): List<SurfaceView> = when (view) {
        is SurfaceView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { surfaceViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private companion object {
        const val DECODER = "c2.standin.avc.decoder"
    }

    private class Holder(private val surface: Surface) : SurfaceHolder {
        override fun addCallback(callback: SurfaceHolder.Callback?) {}
        override fun removeCallback(callback: SurfaceHolder.Callback?) {}
        override fun isCreating() = false
        @Deprecated("ignored by the platform")
        override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas?) {}
        override fun getSurfaceFrame() = Rect()
        override fun getSurface() = surface
    }
}

/** A one-channel Xiongmai camera on 127.0.0.1 signed in as admin, as the live tests add it. */
internal fun xiongmaiCamera(
    name: String, port: Int, transport: LiveTransport, rtspPort: Int = 554, axes: PTZAxes = PTZAxes.None,
    status: ChannelInfo.Status = ChannelInfo.Status.Online,
) = DeviceRecord(
    name = name, vendor = Vendor.Xiongmai, host = "127.0.0.1", port = port, rtspPort = rtspPort, user = "admin",
    liveTransport = transport, ptzAxes = axes, channels = listOf(ChannelInfo(1, name, status)),
)
