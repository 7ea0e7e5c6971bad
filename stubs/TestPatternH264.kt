// A plain stand-in source of H.264 video for the camera stand-ins: it draws a moving test pattern and encodes it
// with jcodec, so the app's code can run in tests and the start; not a real camera's encoder.
package com.melvinor.watchpost.stubs

import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Annex-B H.264 access units (4-byte start codes) of a generated moving test pattern: colour bars with a white
 * box that slides across and a grey ramp at the bottom. The first access unit is SPS, PPS and an IDR slice; the
 * rest are P slices (another IDR with SPS/PPS every [KEY_INTERVAL] frames). Encoded once per size and cached.
 */
object TestPatternH264 {

    const val KEY_INTERVAL = 25

    private val cache = ConcurrentHashMap<Pair<Int, Int>, List<ByteArray>>()

    /** [count] access units of the [width] x [height] pattern (even sizes; jcodec crops others to the size). */
    fun frames(width: Int, height: Int, count: Int): List<ByteArray> {
        val key = width to height
        val have = cache[key]
        if (have != null && have.size >= count) return have.subList(0, count)
        synchronized(this) {
            val again = cache[key]
            if (again != null && again.size >= count) return again.subList(0, count)
            val made = encode(width, height, count)
            cache[key] = made
            return made
        }
    }

    private fun encode(width: Int, height: Int, count: Int): List<ByteArray> {
        val encoder = H264Encoder.createH264Encoder()
        encoder.keyInterval = KEY_INTERVAL
        val picture = Picture.create(width, height, ColorSpace.YUV420J)
        val out = ArrayList<ByteArray>(count)
        for (i in 0 until count) {
            draw(picture, i)
            val buf = ByteBuffer.allocate(encoder.estimateBufferSize(picture))
            val data = encoder.encodeFrame(picture, buf).data
            val bytes = ByteArray(data.remaining())
            data.get(bytes)
            out.add(bytes)
        }
        return out
    }

    /** Colour bars (Y, U, V per bar), full-range, stored by jcodec as value - 128. */
    private val bars = arrayOf(
        intArrayOf(235, 128, 128), intArrayOf(210, 16, 146), intArrayOf(170, 166, 16), intArrayOf(145, 54, 34),
        intArrayOf(106, 202, 222), intArrayOf(81, 90, 240), intArrayOf(41, 240, 110), intArrayOf(16, 128, 128),
    )

    private fun draw(p: Picture, frame: Int) {
        val w = p.getPlaneWidth(0)
        val h = p.getPlaneHeight(0)
        val y = p.getPlaneData(0)
        val u = p.getPlaneData(1)
        val v = p.getPlaneData(2)
        val box = maxOf(8, h / 4)
        val boxX = (frame * 4) % maxOf(1, w - box)
        val boxY = h / 3
        val rampTop = h * 5 / 6
        for (row in 0 until h) {
            for (col in 0 until w) {
                val bar = bars[col * bars.size / w]
                val luma = when {
                    col in boxX until boxX + box && row in boxY until boxY + box -> 235
                    row >= rampTop -> 16 + (col + frame * 2) % w * 219 / w
                    else -> bar[0]
                }
                y[row * w + col] = (luma - 128).toByte()
            }
        }
        val cw = p.getPlaneWidth(1)
        val ch = p.getPlaneHeight(1)
        for (row in 0 until ch) {
            for (col in 0 until cw) {
                val x = col * 2
                val yy = row * 2
                val plain = (x in boxX until boxX + box && yy in boxY until boxY + box) || yy >= rampTop
                val bar = bars[x * bars.size / w]
                u[row * cw + col] = ((if (plain) 128 else bar[1]) - 128).toByte()
                v[row * cw + col] = ((if (plain) 128 else bar[2]) - 128).toByte()
            }
        }
    }
}
