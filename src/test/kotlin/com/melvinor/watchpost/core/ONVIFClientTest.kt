package com.melvinor.watchpost.core

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Every authenticated ONVIF call carries a WS-Security UsernameToken the device checks. */
class ONVIFClientTest {
    /** One HTTP request off [input]: the head lines and the body by Content-Length. */
    private fun readRequest(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return "")
        val length = Regex("Content-Length: (\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0
        return head.toString() + String(input.readNBytes(length))
    }

    private fun soap(body: String): ByteArray {
        val xml = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>$body</s:Body></s:Envelope>"
        val bytes = xml.encodeToByteArray()
        return "HTTP/1.1 200 OK\r\nContent-Type: application/soap+xml\r\nContent-Length: ${bytes.size}\r\n\r\n".encodeToByteArray() + bytes
    }

    @Test
    fun passwordDigestOnDeviceClock() = runBlocking {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        var first = ""
        var secured = ""
        val device = thread {
            server.accept().use { socket ->
                val input = socket.getInputStream()
                val out = socket.getOutputStream()
                // The clock is read first, without a token; the device's clock runs in 2030.
                first = readRequest(input)
                out.write(soap("<tds:GetSystemDateAndTimeResponse xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">" +
                    "<tds:SystemDateAndTime><tt:UTCDateTime xmlns:tt=\"http://www.onvif.org/ver10/schema\"><tt:Time><tt:Hour>3</tt:Hour>" +
                    "<tt:Minute>4</tt:Minute><tt:Second>5</tt:Second></tt:Time><tt:Date><tt:Year>2030</tt:Year><tt:Month>1</tt:Month>" +
                    "<tt:Day>2</tt:Day></tt:Date></tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>"))
                secured = readRequest(input)
                out.write(soap("<tds:GetDeviceInformationResponse xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"/>"))
                out.flush()
            }
        }
        val client = ONVIFClient("127.0.0.1", server.localPort, "admin", "pässword")
        val answer = client.call(client.deviceService, "http://www.onvif.org/ver10/device/wsdl", "GetDeviceInformation",
            "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/>")
        client.close()
        device.join(5000)
        server.close()
        assertEquals("GetDeviceInformationResponse", answer.name)
        assertTrue(first.contains("GetSystemDateAndTime") && !first.contains("UsernameToken"))

        fun field(tag: String) = Regex("<wsse:$tag[^>]*>([^<]*)</wsse:$tag>").find(secured)!!.groupValues[1]
        assertEquals("admin", field("Username"))
        val nonce = Base64.getDecoder().decode(field("Nonce"))
        assertEquals(16, nonce.size)
        val created = Regex("<wsu:Created>([^<]*)</wsu:Created>").find(secured)!!.groupValues[1]
        assertTrue(created, Regex("2030-01-02T03:04:0[5-9]Z").matches(created))
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + "pässword".toByteArray())
        assertEquals(Base64.getEncoder().encodeToString(digest), field("Password"))
        assertEquals("2024-01-31T12:00:00Z", ONVIFClient.created(1_706_702_400))
    }
}
