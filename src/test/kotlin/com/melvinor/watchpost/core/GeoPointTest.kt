package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** A place's coordinates read from what the user pastes. */
class GeoPointTest {
    @Test
    fun geoLinkWithAQueryPartGivesItsPoint() {
        assertEquals(GeoPoint.of(59.939098, 30.315877), GeoPoint.parse("geo:59.939098,30.315877?z=17"))
    }
}
