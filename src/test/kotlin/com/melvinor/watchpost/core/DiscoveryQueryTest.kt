package com.melvinor.watchpost.core

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Network discovery: the SSDP M-SEARCH and mDNS query it sends, and the answers it reads. */
class DiscoveryQueryTest {
    @Test
    fun ssdpSearchAndReply() {
        val lines = SSDPSearch.query.decodeToString().split("\r\n")
        assertEquals("M-SEARCH * HTTP/1.1", lines[0])
        val headers = lines.drop(1).takeWhile { it.isNotEmpty() }
            .associate { it.substringBefore(':').uppercase() to it.substringAfter(':').trim() }
        assertEquals("239.255.255.250:1900", headers["HOST"])
        assertEquals("\"ssdp:discover\"", headers["MAN"])
        assertNotNull(headers["MX"]?.toIntOrNull())
        assertNotNull(headers["ST"])
        assertEquals(listOf("", ""), lines.takeLast(2))

        val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLocation:  http://192.168.1.5:49152/desc.xml\r\n" +
            "SERVER: Linux/3.10 UPnP/1.0 IPC/1.0\r\nST: upnp:rootdevice\r\n\r\n"
        assertEquals("http://192.168.1.5:49152/desc.xml" to "Linux/3.10 UPnP/1.0 IPC/1.0", SSDPSearch.parse(reply.encodeToByteArray()))
        assertNull(SSDPSearch.parse("HTTP/1.1 200 OK\r\nST: x\r\n\r\n".encodeToByteArray()))
    }

    private fun ByteArrayOutputStream.name(vararg labels: String) {
        for (label in labels) { write(label.length); write(label.encodeToByteArray()) }
        write(0)
    }

    private fun ByteArrayOutputStream.record(type: Int, rdata: ByteArray) {
        write(byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 0, 120, 0, rdata.size.toByte()))
        write(rdata)
    }

    @Test
    fun mdnsQueryAndAnswer() {
        val query = MDNSSearch.query()
        assertEquals(MDNSSearch.services.size, (query[4].toInt() shl 8) or query[5].toInt())
        // Each named service is one PTR question in class IN: its labels, the root, QTYPE 12, QCLASS 1.
        assertEquals("_http._tcp.local" to 30, MDNSSearch.name(query, 12))
        assertEquals(listOf<Byte>(0, 12, 0, 1), query.copyOfRange(30, 34).toList())
        for (service in MDNSSearch.services.filter { it.isNotEmpty() }) {
            val question = ByteArrayOutputStream().apply { name(*(service.split('.') + "local").toTypedArray()); write(byteArrayOf(0, 12, 0, 1)) }
            assertNotNull(service, query.find(question.toByteArray()))
        }
        // Every question reads whole, up to the end of the packet.
        var at = 12
        repeat(MDNSSearch.services.size) {
            at = MDNSSearch.name(query, at)!!.second
            assertEquals(listOf<Byte>(0, 12, 0, 1), query.copyOfRange(at, at + 4).toList())
            at += 4
        }
        assertEquals(query.size, at)

        // An answer: PTR _rtsp._tcp.local -> Cam1 (pointing back at the owner), SRV -> cam1.local:554, A -> 10.0.0.7.
        val answer = ByteArrayOutputStream().apply {
            write(byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, 1, 0, 0, 0, 2))
            name("_rtsp", "_tcp", "local")
            record(12, byteArrayOf(4) + "Cam1".encodeToByteArray() + byteArrayOf(0xC0.toByte(), 12))
            name("Cam1", "_rtsp", "_tcp", "local")
            record(33, byteArrayOf(0, 0, 0, 0, 2, 42) + ByteArrayOutputStream().apply { name("cam1", "local") }.toByteArray())
            name("cam1", "local")
            record(1, byteArrayOf(10, 0, 0, 7))
        }.toByteArray()
        val parsed = MDNSSearch.parse(answer)!!
        assertEquals(mapOf("10.0.0.7" to listOf("Cam1 (_rtsp._tcp)")), MDNSSearch.hints(parsed, "10.0.0.9"))
        assertNull(MDNSSearch.parse(query))   // a question is not an answer
    }
}
