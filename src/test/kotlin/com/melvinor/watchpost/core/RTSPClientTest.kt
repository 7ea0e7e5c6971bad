package com.melvinor.watchpost.core

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Live video starts with OPTIONS and DESCRIBE: the request lines, the status line, the headers and the SDP. */
class RTSPClientTest {
    private fun readHead(input: InputStream): List<String> {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return emptyList())
        return head.split("\r\n").filter { it.isNotEmpty() }
    }

    @Test
    fun describeReadsStatusHeadersAndSdp() = runBlocking {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val base = "rtsp://127.0.0.1:${server.localPort}/stream/"
        val sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Session\r\nt=0 0\r\n" +
            "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" +
            "a=fmtp:96 packetization-mode=1; profile-level-id=42001f; sprop-parameter-sets=Z0IAH5WoFAFuQA==,aM48gA==\r\n" +
            "a=control:trackID=1\r\n" +
            "m=audio 0 RTP/AVP 0\r\na=control:rtsp://127.0.0.1/stream/trackID=2\r\n"
        val requests = mutableListOf<List<String>>()
        val camera = thread {
            server.accept().use { socket ->
                val input = socket.getInputStream()
                val out = socket.getOutputStream()
                while (true) {
                    val head = readHead(input).takeIf { it.isNotEmpty() } ?: break
                    requests += head
                    val cseq = head.first { it.startsWith("CSeq:") }
                    val answer = when {
                        !Regex("(OPTIONS|DESCRIBE) rtsp://\\S+ RTSP/1\\.0").matches(head[0]) -> "RTSP/1.0 400 Bad Request\r\n$cseq\r\n\r\n"
                        head[0].startsWith("OPTIONS") -> "RTSP/1.0 200 OK\r\n$cseq\r\nPublic: OPTIONS, DESCRIBE\r\n\r\n"
                        head.none { it.startsWith("Authorization: Digest ") } ->
                            "RTSP/1.0 401 Unauthorized\r\n$cseq\r\nWWW-Authenticate: Digest realm=\"cam\", nonce=\"n1\"\r\n\r\n"
                        else -> "RTSP/1.0 200 OK\r\n$cseq\r\nContent-Base:   $base\r\nContent-Type: application/sdp\r\n" +
                            "Content-Length: ${sdp.length}\r\n\r\n$sdp"
                    }
                    out.write(answer.toByteArray())
                    out.flush()
                }
            }
        }
        val result = RTSPClient.of("rtsp://admin:pw@127.0.0.1:${server.localPort}/stream")!!.describe()
        camera.join(5000)
        server.close()

        assertEquals(listOf("OPTIONS", "DESCRIBE", "DESCRIBE"), requests.map { it[0].substringBefore(' ') })
        assertEquals(listOf("CSeq: 1", "CSeq: 2", "CSeq: 3"), requests.map { r -> r.first { it.startsWith("CSeq") } })
        assertEquals(sdp, result.sdp)
        assertEquals(base, result.contentBase)

        val (video, audio) = result.media
        assertEquals(2, result.media.size)
        assertEquals(RTSPClient.Media("video", "H264", 96, "trackID=1",
            "96 packetization-mode=1; profile-level-id=42001f; sprop-parameter-sets=Z0IAH5WoFAFuQA==,aM48gA=="), video)
        assertEquals(RTSPClient.Media("audio", "PCMU", 0, "rtsp://127.0.0.1/stream/trackID=2", null), audio)
        val fmtp = RTSPClient.parseFmtp(video.fmtp!!)
        assertEquals("1", fmtp["packetization-mode"])
        assertEquals("Z0IAH5WoFAFuQA==,aM48gA==", fmtp["sprop-parameter-sets"])
        assertEquals(base + "trackID=1", RTSPClient.resolveControl(video.control, base))
        assertEquals(audio.control, RTSPClient.resolveControl(audio.control, base))
        assertEquals("rtsp://h/s/trackID=1", RTSPClient.resolveControl("trackID=1", "rtsp://h/s"))
        assertTrue(result.media.none { it.codec == "?" })
    }
}
