package com.melvinor.watchpost.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Base45 carries exchange codes in QR text: what it writes must read back, and broken text is refused. */
class Base45Test {
    @Test
    fun roundTripAndRefusals() {
        val data = ByteArray(257) { (it * 37).toByte() }
        assertArrayEquals(data, Base45.decode(Base45.encode(data)))
        assertEquals("BB8", Base45.encode("AB".toByteArray()))
        assertNull(Base45.decode("GGW"))   // 65535 + 1: above two bytes
        assertNull(Base45.decode("A"))     // a lone character
        assertNull(Base45.decode("ab"))    // outside the alphabet
    }
}
