// A plain stand-in for an RTSP camera or recorder (RTSP/1.0 over TCP, RTP interleaved on the same connection) that
// lets the app's code run in tests and the start; not a real camera. Video is TestPatternH264, sound a generated
// A-law tone.
package com.melvinor.watchpost.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin

/**
 * Serves [streams] (request path without the query → stream) on 127.0.0.1:[port] (0 = any free port; the bound
 * one is in [port]). Answers OPTIONS, DESCRIBE (SDP: H.264 track `trackID=1`, and a PCMA track `trackID=2` when
 * the stream has sound), SETUP (RTP/AVP/TCP interleaved only), PLAY, GET_PARAMETER and TEARDOWN. With a [user],
 * every request but OPTIONS must carry a right `Authorization` ([scheme]).
 *
 * After PLAY the access units go out as RTP (PT 96, single NAL units, FU-A above [MTU]), starting with the IDR,
 * paced at the frame rate unless the PLAY carried `Rate-Control: no`. A [Stream] with `recorded = true` is a
 * recorded track: it plays from the start of `Range: clock=A-B` (or the URL's `starttime=`), first sending a
 * PT 112 packet whose header extension tags the first picture with that wall-clock time, and stops at B.
 */
class RTSPCameraStub(
    port: Int = 0,
    val streams: Map<String, Stream>,
    user: String? = null,
    password: String? = null,
    scheme: StandInAuth.Scheme = StandInAuth.Scheme.Digest,
) : Closeable {

    /** One stream: size and rate of the test pattern, whether it has sound, whether it is a recorded track. */
    class Stream(
        val width: Int = 320,
        val height: Int = 240,
        val fps: Int = 25,
        val audio: Boolean = false,
        val recorded: Boolean = false,
    ) {
        /** Two seconds of pattern, played in a loop (the first unit is an IDR, so the loop restarts cleanly). */
        val frames: List<ByteArray> by lazy { TestPatternH264.frames(width, height, TestPatternH264.KEY_INTERVAL * 2) }
    }

    val auth = StandInAuth(user, password, scheme)
    private val server = LoopbackServer(port, "rtsp-stand-in") { Session(it).run() }
    val port: Int = server.port
    private val closed: Boolean get() = server.closed

    /** How many PLAY requests were answered 200 (what the start and tests may watch). */
    @Volatile
    var plays = 0
        private set

    /** `rtsp://127.0.0.1:port<path>`. */
    fun url(path: String): String = "rtsp://127.0.0.1:$port$path"

    override fun close() = server.close()

    private class Request(val method: String, val uri: String, val headers: Map<String, String>)

    /** One client connection and its RTSP session. */
    private inner class Session(private val socket: Socket) {
        private val input = BufferedInputStream(socket.getInputStream())
        private val output: OutputStream = socket.getOutputStream()
        private val id = ByteArray(6).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02X".format(it) }
        private var described: Stream? = null
        private var describedUri: String? = null
        private var videoChannel: Int? = null
        private var audioChannel: Int? = null
        private var sender: Thread? = null

        fun run() {
            try {
                while (!closed) {
                    val request = read(input) ?: break
                    if (!answer(request)) break
                }
            } finally {
                sender?.interrupt()
            }
        }

        private fun path(uri: String): String {
            val rest = uri.substringAfter("://", uri)
            val slash = rest.indexOf('/')
            return if (slash < 0) "/" else rest.substring(slash).substringBefore('?')
        }

        /** Writes the answer; false when the connection should end. */
        private fun answer(r: Request): Boolean {
            val cseq = r.headers["cseq"] ?: "0"
            if (r.method != "OPTIONS" && !auth.check(r.method, r.uri, r.headers["authorization"])) {
                reply(401, cseq, listOf("WWW-Authenticate" to auth.challenge()))
                return true
            }
            when (r.method) {
                "OPTIONS" -> reply(200, cseq, listOf("Public" to "OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN"))
                "DESCRIBE" -> {
                    val stream = streams[path(r.uri)]
                    if (stream == null) {
                        reply(404, cseq)
                    } else {
                        described = stream
                        describedUri = r.uri
                        val base = if (r.uri.endsWith("/")) r.uri else "${r.uri}/"
                        reply(200, cseq, listOf("Content-Base" to base, "Content-Type" to "application/sdp"),
                            sdp(stream).toByteArray())
                    }
                }
                "SETUP" -> {
                    val stream = described
                    val track = Regex("""trackID=(\d+)$""").find(r.uri)?.groupValues?.get(1)?.toIntOrNull()
                    val transport = r.headers["transport"].orEmpty()
                    val channel = Regex("""interleaved=(\d+)""").find(transport)?.groupValues?.get(1)?.toIntOrNull()
                    when {
                        stream == null -> reply(455, cseq)
                        track != 1 && !(track == 2 && stream.audio) -> reply(404, cseq)
                        !transport.contains("TCP") || channel == null -> reply(461, cseq)
                        else -> {
                            if (track == 1) videoChannel = channel else audioChannel = channel
                            reply(200, cseq, listOf(
                                "Session" to "$id;timeout=60",
                                "Transport" to "RTP/AVP/TCP;unicast;interleaved=$channel-${channel + 1}",
                            ))
                        }
                    }
                }
                "PLAY" -> {
                    val stream = described
                    if (stream == null || (videoChannel == null && audioChannel == null)) {
                        reply(455, cseq)
                        return true
                    }
                    val range = r.headers["range"].orEmpty()
                    val clock = Regex("""clock=(\d{8}T\d{6})(?:\.\d+)?Z?-(?:(\d{8}T\d{6})(?:\.\d+)?Z?)?""").find(range)
                    val query = describedUri.orEmpty().substringAfter('?', "")
                    val from = clock?.groupValues?.get(1) ?: Regex("""starttime=(\d{8}T\d{6})""").find(query)?.groupValues?.get(1)
                    val until = clock?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }
                        ?: Regex("""endtime=(\d{8}T\d{6})""").find(query)?.groupValues?.get(1)
                    val start = if (stream.recorded) parseClock(from) ?: LocalDateTime.now(ZoneOffset.UTC) else null
                    val end = if (stream.recorded) parseClock(until) else null
                    val paced = r.headers["rate-control"]?.lowercase() != "no"
                    val headers = mutableListOf("Session" to id)
                    if (start != null) headers += "Range" to "clock=${clockText.format(start)}Z-${end?.let { clockText.format(it) + "Z" } ?: ""}"
                    reply(200, cseq, headers)
                    plays++
                    sender?.interrupt()
                    sender = Thread({ runCatching { send(stream, start, end, paced) } }, "rtsp-stand-in-rtp")
                        .apply { isDaemon = true; start() }
                }
                "GET_PARAMETER" -> reply(200, cseq, listOf("Session" to id))
                "TEARDOWN" -> {
                    sender?.interrupt()
                    reply(200, cseq, listOf("Session" to id))
                    return false
                }
                else -> reply(501, cseq)
            }
            return true
        }

        private fun sdp(stream: Stream): String {
            val nals = annexB(stream.frames[0])
            val sps = nals.first { (it[0].toInt() and 0x1F) == 7 }
            val pps = nals.first { (it[0].toInt() and 0x1F) == 8 }
            val b64 = Base64.getEncoder()
            val profile = "%02x%02x%02x".format(sps[1], sps[2], sps[3])
            val lines = mutableListOf(
                "v=0",
                "o=- $port 1 IN IP4 127.0.0.1",
                "s=-",
                "c=IN IP4 0.0.0.0",
                "t=0 0",
                "a=control:*",
                "m=video 0 RTP/AVP 96",
                "a=rtpmap:96 H264/90000",
                "a=fmtp:96 packetization-mode=1;profile-level-id=$profile;" +
                    "sprop-parameter-sets=${b64.encodeToString(sps)},${b64.encodeToString(pps)}",
                "a=control:trackID=1",
            )
            if (stream.audio) {
                lines += listOf("m=audio 0 RTP/AVP 8", "a=rtpmap:8 PCMA/8000", "a=control:trackID=2")
            }
            return lines.joinToString("\r\n") + "\r\n"
        }

        private fun reply(status: Int, cseq: String, headers: List<Pair<String, String>> = emptyList(), body: ByteArray? = null) {
            val text = StringBuilder("RTSP/1.0 $status ${reasons[status] ?: "Error"}\r\nCSeq: $cseq\r\n")
            for ((k, v) in headers) text.append("$k: $v\r\n")
            if (body != null) text.append("Content-Length: ${body.size}\r\n")
            text.append("\r\n")
            synchronized(output) {
                output.write(text.toString().toByteArray())
                if (body != null) output.write(body)
                output.flush()
            }
        }

        private fun interleaved(channel: Int, packet: ByteArray) {
            synchronized(output) {
                output.write(byteArrayOf(0x24, channel.toByte(), (packet.size shr 8).toByte(), packet.size.toByte()))
                output.write(packet)
                output.flush()
            }
        }

        /** The RTP sender: video units (and 20 ms A-law packets) in time order, from the IDR on. */
        private fun send(stream: Stream, start: LocalDateTime?, end: LocalDateTime?, paced: Boolean) {
            val video = videoChannel
            val audio = audioChannel
            val random = SecureRandom()
            val videoSsrc = random.nextInt()
            val audioSsrc = random.nextInt()
            var seq = random.nextInt(0x10000)
            var audioSeq = random.nextInt(0x10000)
            val ts0 = random.nextInt()
            val audioTs0 = random.nextInt()
            val frameCount = stream.frames.size
            // A recorded track starts at the GOP its start time falls in, so another time shows another picture.
            var index = if (start != null) {
                ((start.toEpochSecond(ZoneOffset.UTC) * stream.fps / TestPatternH264.KEY_INTERVAL) *
                    TestPatternH264.KEY_INTERVAL % frameCount).toInt()
            } else 0
            val last = if (start != null && end != null) {
                java.time.Duration.between(start, end).toMillis() * stream.fps / 1000
            } else Long.MAX_VALUE
            if (video != null && start != null) {
                interleaved(video, anchorPacket(seq, ts0, videoSsrc, start))
                seq = (seq + 1) and 0xFFFF
            }
            val began = System.nanoTime()
            var frame = 0L
            var samples = 0L
            while (!Thread.currentThread().isInterrupted && !closed && frame <= last) {
                val due = frame * 1_000_000_000L / stream.fps
                if (paced) {
                    val wait = due - (System.nanoTime() - began)
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                }
                if (audio != null) {
                    // Sound up to this frame's time, 160 samples (20 ms) a packet.
                    while (samples * 1_000_000_000L / 8000 <= due) {
                        val pkt = rtp(8, audioSeq, (audioTs0 + samples).toInt(), audioSsrc, true, alawTone(samples, 160))
                        interleaved(audio, pkt)
                        audioSeq = (audioSeq + 1) and 0xFFFF
                        samples += 160
                    }
                }
                if (video != null) {
                    val ts = (ts0 + frame * 90_000 / stream.fps).toInt()
                    val nals = annexB(stream.frames[index])
                    for ((n, nal) in nals.withIndex()) {
                        val lastNal = n == nals.size - 1
                        if (nal.size <= MTU) {
                            interleaved(video, rtp(96, seq, ts, videoSsrc, lastNal, nal))
                            seq = (seq + 1) and 0xFFFF
                        } else {
                            val indicator = (nal[0].toInt() and 0xE0) or 28
                            val type = nal[0].toInt() and 0x1F
                            var off = 1
                            while (off < nal.size) {
                                val size = minOf(MTU - 2, nal.size - off)
                                val first = off == 1
                                val final = off + size == nal.size
                                val header = (if (first) 0x80 else 0) or (if (final) 0x40 else 0) or type
                                val payload = ByteArray(2 + size)
                                payload[0] = indicator.toByte()
                                payload[1] = header.toByte()
                                System.arraycopy(nal, off, payload, 2, size)
                                interleaved(video, rtp(96, seq, ts, videoSsrc, lastNal && final, payload))
                                seq = (seq + 1) and 0xFFFF
                                off += size
                            }
                        }
                    }
                }
                frame++
                index = (index + 1) % frameCount
            }
        }
    }

    companion object {
        /** The largest NAL sent whole; bigger ones go as FU-A fragments. */
        const val MTU = 1400

        private val reasons = mapOf(
            200 to "OK", 401 to "Unauthorized", 404 to "Not Found", 455 to "Method Not Valid in This State",
            461 to "Unsupported Transport", 501 to "Not Implemented",
        )

        private val clockText: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")

        private fun parseClock(s: String?): LocalDateTime? =
            s?.let { runCatching { LocalDateTime.parse(it, clockText) }.getOrNull() }

        /** Reads one request (skipping interleaved frames the client may send); null at the end of the stream. */
        private fun read(input: InputStream): Request? {
            var line: String
            while (true) {
                input.mark(1)
                val b = input.read()
                if (b < 0) return null
                if (b == 0x24) {
                    val h = ByteArray(3)
                    if (input.readNBytes(h, 0, 3) < 3) return null
                    input.skipNBytes((((h[1].toInt() and 0xFF) shl 8) or (h[2].toInt() and 0xFF)).toLong())
                    continue
                }
                input.reset()
                line = readLine(input) ?: return null
                if (line.isNotEmpty()) break
            }
            val parts = line.split(' ')
            val headers = HashMap<String, String>()
            while (true) {
                val h = readLine(input) ?: return null
                if (h.isEmpty()) break
                val colon = h.indexOf(':')
                if (colon > 0) headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
            }
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            if (length > 0) input.readNBytes(length)
            return Request(parts[0], parts.getOrElse(1) { "" }, headers)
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

        /** The NAL units of an Annex-B access unit, start codes removed. */
        fun annexB(au: ByteArray): List<ByteArray> {
            val starts = ArrayList<Int>()
            var i = 0
            while (i + 2 < au.size) {
                if (au[i].toInt() == 0 && au[i + 1].toInt() == 0 && au[i + 2].toInt() == 1) {
                    starts += i + 3
                    i += 3
                } else i++
            }
            return starts.mapIndexed { n, s ->
                var e = if (n + 1 < starts.size) starts[n + 1] - 3 else au.size
                while (n + 1 < starts.size && e > s && au[e - 1].toInt() == 0) e--
                au.copyOfRange(s, e)
            }
        }

        private fun rtp(pt: Int, seq: Int, ts: Int, ssrc: Int, marker: Boolean, payload: ByteArray): ByteArray {
            val p = ByteArray(12 + payload.size)
            p[0] = 0x80.toByte()
            p[1] = ((if (marker) 0x80 else 0) or pt).toByte()
            p[2] = (seq shr 8).toByte(); p[3] = seq.toByte()
            p[4] = (ts shr 24).toByte(); p[5] = (ts shr 16).toByte(); p[6] = (ts shr 8).toByte(); p[7] = ts.toByte()
            p[8] = (ssrc shr 24).toByte(); p[9] = (ssrc shr 16).toByte(); p[10] = (ssrc shr 8).toByte(); p[11] = ssrc.toByte()
            System.arraycopy(payload, 0, p, 12, payload.size)
            return p
        }

        /**
         * The recorded track's wall-clock tag: an RTP packet of type 112 with no payload, whose header extension
         * (3 words) holds '@', 0, 'H', 'K', two zero bytes and the time of [ts] as
         * year-2000:8 | month:4 | day:5 | hour:5 | minute:6 | second:6 | ms:10 | 0:4.
         */
        private fun anchorPacket(seq: Int, ts: Int, ssrc: Int, at: LocalDateTime): ByteArray {
            val p = rtp(112, seq, ts, ssrc, false, ByteArray(16))
            p[0] = 0x90.toByte()
            p[14] = 0; p[15] = 3
            p[16] = '@'.code.toByte(); p[18] = 'H'.code.toByte(); p[19] = 'K'.code.toByte()
            val bits = (at.monthValue.toLong() shl 36) or (at.dayOfMonth.toLong() shl 31) or (at.hour.toLong() shl 26) or
                (at.minute.toLong() shl 20) or (at.second.toLong() shl 14) or ((at.nano / 1_000_000).toLong() shl 4)
            p[22] = (at.year - 2000).toByte()
            for (i in 0 until 5) p[23 + i] = (bits shr (8 * (4 - i))).toByte()
            return p
        }

        /** [count] A-law samples of a 1 kHz tone at 8 kHz, from sample [from]. */
        private fun alawTone(from: Long, count: Int): ByteArray = ByteArray(count) {
            alaw((8000 * sin(2 * PI * 1000 * (from + it) / 8000)).toInt())
        }

        /** G.711 A-law encoding of a 16-bit sample. */
        private fun alaw(sample: Int): Byte {
            var pcm = sample.coerceIn(-32768, 32767)
            val sign = if (pcm >= 0) 0x80 else 0
            if (pcm < 0) pcm = -pcm - 1
            pcm = pcm shr 3
            val out = if (pcm < 32) {
                (pcm shr 1)
            } else {
                var exp = 1
                var v = pcm shr 5
                while (v > 1 && exp < 7) { v = v shr 1; exp++ }
                (exp shl 4) or ((pcm shr exp) and 0x0F)
            }
            return ((out or sign) xor 0x55).toByte()
        }
    }
}
