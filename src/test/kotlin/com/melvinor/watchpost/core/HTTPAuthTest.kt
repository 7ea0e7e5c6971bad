package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Digest answer cameras check on every HTTP and RTSP request (RFC 2617, section 3.5). */
class HTTPAuthTest {
    private val challenge = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", " +
        "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""

    /** RFC 2617's request-digest for qop=auth. */
    private fun expected(nonce: String, nc: String, cnonce: String): String {
        val ha1 = HTTPAuth.md5Hex("Mufasa:testrealm@host.com:Circle Of Life")
        val ha2 = HTTPAuth.md5Hex("GET:/dir/index.html")
        return HTTPAuth.md5Hex("$ha1:$nonce:$nc:$cnonce:auth:$ha2")
    }

    @Test
    fun digestMatchesRfcAndRefusedNonceIsNotRetried() {
        // The formula reproduces the RFC's worked example; the class draws its own cnonce, so its answer is
        // checked against the same formula with the cnonce it wrote.
        assertEquals("6629fae49393a05397450978507c4ef1", expected("dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", "0a4f113b"))

        val auth = HTTPAuth("Mufasa", "Circle Of Life")
        assertNull(auth.authorization("GET", "/dir/index.html"))
        assertTrue(auth.accept(challenge))
        val header = auth.authorization("GET", "/dir/index.html")!!
        assertTrue(header.startsWith("Digest "))
        val fields = HTTPAuth.parse(header)
        assertEquals("Mufasa", fields["username"])
        assertEquals("testrealm@host.com", fields["realm"])
        assertEquals("/dir/index.html", fields["uri"])
        assertEquals("auth", fields["qop"])
        assertEquals("00000001", fields["nc"])
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", fields["opaque"])
        val cnonce = fields["cnonce"]!!
        assertEquals(expected("dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", cnonce), fields["response"])
        assertEquals("00000002", HTTPAuth.parse(auth.authorization("GET", "/dir/index.html")!!)["nc"])

        // The same nonce refused again is not worth a retry; a stale mark or a new nonce is, and the count restarts.
        assertFalse(auth.accept(challenge))
        assertTrue(auth.accept("$challenge, stale=TRUE"))
        assertTrue(auth.accept(challenge.replace("dcd98b", "aaaaaa")))
        assertEquals("00000001", HTTPAuth.parse(auth.authorization("GET", "/")!!)["nc"])
        assertFalse(auth.accept("Negotiate abc"))
    }
}
