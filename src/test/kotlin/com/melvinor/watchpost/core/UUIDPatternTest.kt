package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Ids of sites, hubs, routes and envelopes are read back through [uuidOf]. */
class UUIDPatternTest {
    @Test
    fun acceptsCanonicalFormInEitherCase() {
        val id = newUUID()
        assertEquals(id, uuidOf(id))
        assertEquals("0A1B2C3D-4E5F-6071-8293-A4B5C6D7E8F9", uuidOf("0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9"))
        assertEquals(id, JSONValue.Text(id.lowercase()).uuid)
        for (bad in listOf("", "0a1b2c3d4e5f60718293a4b5c6d7e8f9", "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f", "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9a",
            "{0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9}", "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8fg", "0a1b2c3d_4e5f_6071_8293_a4b5c6d7e8f9")) {
            assertNull(bad, uuidOf(bad))
        }
        assertNull(uuidOf(null))
    }
}
