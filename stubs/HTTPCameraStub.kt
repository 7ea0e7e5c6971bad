// A plain stand-in for an HTTP (MJPEG) camera: multipart JPEG video, WAV PCM sound, a JPEG snapshot and a
// key=value info page over HTTP/1.1, so the app's code can run in tests and the start; not a real camera.
package com.melvinor.watchpost.stubs

import com.melvinor.watchpost.core.HTTPCameraProfile
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/**
 * Serves one camera on 127.0.0.1:[port] (0 = any free port; the bound one is in [port]). The paths default to
 * those of the `dlink` profile; a request is matched on its path without the query. [video] answers
 * `multipart/x-mixed-replace` with one `image/jpeg` part (with Content-Length) per frame at [fps]; [audio] answers
 * a RIFF/WAVE head (PCM, mono, 16 bit, [sampleRate]) and then a 440 Hz tone in real time; [snapshot] one JPEG;
 * [info] the `key=value` lines of [identity], without login. With a [user], the other paths need a right
 * `Authorization` ([scheme]); a wrong one gets 401 again.
 */
class HTTPCameraStub(
    port: Int = 0,
    user: String? = null,
    password: String? = null,
    scheme: StandInAuth.Scheme = StandInAuth.Scheme.Digest,
    val video: String = HTTPCameraProfile.dlink.video,
    val audio: String? = HTTPCameraProfile.dlink.audio,
    val snapshot: String? = HTTPCameraProfile.dlink.snapshot,
    val info: String? = HTTPCameraProfile.dlink.info,
    val identity: Map<String, String> = mapOf("model" to "stand-in", "name" to "stand-in", "brand" to "stand-in"),
    val width: Int = 320,
    val height: Int = 240,
    val fps: Int = 10,
    val sampleRate: Int = 8000,
) : Closeable {

    val auth = StandInAuth(user, password, scheme)
    private val server = LoopbackServer(port, "http-camera-stand-in") { serve(it) }
    val port: Int = server.port
    private val closed: Boolean get() = server.closed

    /** One second of the moving picture as JPEGs, played in a loop. */
    val jpegs: List<ByteArray> by lazy { List(fps) { jpeg(it) } }

    override fun close() = server.close()

    private fun same(target: String, path: String?) =
        path != null && target.substringBefore('?') == path.substringBefore('?').let { if (it.startsWith("/")) it else "/$it" }

    /** Answers requests on one keep-alive connection until a stream ends it or the client leaves. */
    private fun serve(s: Socket) {
        val input = BufferedInputStream(s.getInputStream())
        val out = s.getOutputStream()
        while (!closed) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) continue
            val parts = line.split(' ')
            val method = parts[0]
            val target = parts.getOrElse(1) { "/" }
            val headers = HashMap<String, String>()
            while (true) {
                val h = readLine(input) ?: return
                if (h.isEmpty()) break
                val colon = h.indexOf(':')
                if (colon > 0) headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
            }
            headers["content-length"]?.toIntOrNull()?.let { if (it > 0) input.readNBytes(it) }
            if (method != "GET") {
                head(out, 405, "Method Not Allowed", listOf("Content-Length" to "0"))
                continue
            }
            if (same(target, info)) {
                val body = identity.entries.joinToString("") { "${it.key}=${it.value}\r\n" }.toByteArray()
                head(out, 200, "OK", listOf("Content-Type" to "text/plain", "Content-Length" to "${body.size}"))
                out.write(body)
                out.flush()
                continue
            }
            val known = same(target, video) || same(target, audio) || same(target, snapshot)
            if (!known) {
                head(out, 404, "Not Found", listOf("Content-Length" to "0"))
                continue
            }
            if (!auth.check(method, target, headers["authorization"])) {
                head(out, 401, "Unauthorized", listOf("WWW-Authenticate" to auth.challenge(), "Content-Length" to "0"))
                continue
            }
            when {
                same(target, video) -> { mjpeg(out); return }
                same(target, audio) -> { wav(out); return }
                else -> {
                    val body = jpegs[0]
                    head(out, 200, "OK", listOf("Content-Type" to "image/jpeg", "Content-Length" to "${body.size}"))
                    out.write(body)
                    out.flush()
                }
            }
        }
    }

    private fun head(out: OutputStream, status: Int, reason: String, headers: List<Pair<String, String>>) {
        val text = StringBuilder("HTTP/1.1 $status $reason\r\n")
        for ((k, v) in headers) text.append("$k: $v\r\n")
        text.append("\r\n")
        out.write(text.toString().toByteArray())
        out.flush()
    }

    private fun mjpeg(out: OutputStream) {
        head(out, 200, "OK", listOf(
            "Content-Type" to "multipart/x-mixed-replace; boundary=$BOUNDARY",
            "Cache-Control" to "no-cache",
            "Connection" to "close",
        ))
        val began = System.nanoTime()
        var frame = 0L
        while (!closed) {
            val wait = frame * 1_000_000_000L / fps - (System.nanoTime() - began)
            if (wait > 0) Thread.sleep(wait / 1_000_000)
            val jpeg = jpegs[(frame % jpegs.size).toInt()]
            out.write("--$BOUNDARY\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray())
            out.write(jpeg)
            out.write("\r\n".toByteArray())
            out.flush()
            frame++
        }
    }

    private fun wav(out: OutputStream) {
        head(out, 200, "OK", listOf("Content-Type" to "audio/wav", "Connection" to "close"))
        out.write(wavHead(sampleRate))
        out.flush()
        val block = sampleRate / 50 // 20 ms
        val began = System.nanoTime()
        var samples = 0L
        while (!closed) {
            val wait = samples * 1_000_000_000L / sampleRate - (System.nanoTime() - began)
            if (wait > 0) Thread.sleep(wait / 1_000_000)
            val pcm = ByteArray(block * 2)
            for (i in 0 until block) {
                val v = (8000 * sin(2 * PI * 440 * (samples + i) / sampleRate)).toInt()
                pcm[2 * i] = v.toByte()
                pcm[2 * i + 1] = (v shr 8).toByte()
            }
            out.write(pcm)
            out.flush()
            samples += block
        }
    }

    /** Colour bars with a box that moves one step a frame and the frame number's bits as squares on top. */
    private fun jpeg(n: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val bars = intArrayOf(0xC0C0C0, 0xC0C000, 0x00C0C0, 0x00C000, 0xC000C0, 0xC00000, 0x0000C0, 0x101010)
        val box = maxOf(8, height / 4)
        val boxX = n * (width - box) / maxOf(1, fps - 1)
        for (y in 0 until height) for (x in 0 until width) {
            val inBox = x in boxX until boxX + box && y in height / 3 until height / 3 + box
            image.setRGB(x, y, if (inBox) 0xFFFFFF else bars[x * bars.size / width])
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    companion object {
        const val BOUNDARY = "standinframe"

        /** A streaming WAVE head: RIFF and data sizes left at their maximum, fmt PCM mono 16 bit. */
        fun wavHead(rate: Int): ByteArray {
            val b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(-1).put("WAVE".toByteArray())
            b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
                .putShort(2).putShort(16)
            b.put("data".toByteArray()).putInt(-1)
            return b.array()
        }

        private fun readLine(input: InputStream): String? {
            val out = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return if (out.size() == 0) null else out.toString(Charsets.ISO_8859_1)
                if (b == '\n'.code) break
                out.write(b)
            }
            return out.toString(Charsets.ISO_8859_1).trimEnd('\r')
        }
    }
}
