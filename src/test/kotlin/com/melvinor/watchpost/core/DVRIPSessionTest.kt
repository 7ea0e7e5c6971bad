package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** Every DVRIP request after login names its session as "0x" and eight upper-case hex digits, in the body and the header. */
class DVRIPSessionTest {
    @Test
    fun sessionIDInBodyAndHeader() {
        assertEquals("0x0000000A", hex0x(10uL, 8))
        assertEquals("0xDEADBEEF", hex0x(0xDEADBEEFuL, 8))

        val body = JSONValue.obj("Name" to "KeepAlive", "SessionID" to hex0x(10uL, 8))
        val packet = DVRIPClient.encode(DVRIPClient.MessageID.KeepAlive.rawValue, 10u, 3u, body)
        val header = DVRIPClient.decodeHeader(packet.copyOf(20))
        assertEquals(1006, header.messageID)
        assertEquals(10u, header.session)
        assertEquals(3u, header.sequence)
        assertEquals(packet.size - 20, header.length)
        assertEquals("{\"Name\":\"KeepAlive\",\"SessionID\":\"0x0000000A\"}\u0000", packet.decodeToString(20, packet.size))
    }
}
