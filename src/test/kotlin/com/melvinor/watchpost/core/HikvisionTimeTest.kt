package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Alarm times and archive search/playback times as Hikvision devices write and read them. */
class HikvisionTimeTest {
    private val mayFirst = 1_714_521_600.0   // 2024-05-01T00:00:00Z

    @Test
    fun alarmTimesWithAndWithoutOffset() {
        assertEquals(0, HikvisionTime.utcOffset("2024-05-01T10:00:00Z"))
        assertEquals(10_800, HikvisionTime.utcOffset("2024-05-01T10:00:00+03:00"))
        assertEquals(-19_800, HikvisionTime.utcOffset("2024-05-01T10:00:00-05:30"))
        assertNull(HikvisionTime.utcOffset("2024-05-01T10:00:00"))

        assertEquals(mayFirst + 7 * 3600, HikvisionTime.date("2024-05-01T10:00:00+03:00", 0)!!, 0.0)
        assertEquals(mayFirst + 10 * 3600, HikvisionTime.date("2024-05-01T10:00:00.250Z", 3600)!!, 0.0)
        assertEquals(mayFirst + 8 * 3600, HikvisionTime.date("2024-05-01T10:00:00", 7200)!!, 0.0)   // the configured offset
        assertNull(HikvisionTime.date("2024-13-01T10:00:00Z", 0))
        assertNull(HikvisionTime.date("2024-05-01 10:00:00", 0))
    }

    @Test
    fun archiveTimesInDeviceZone() {
        val t = mayFirst + 7 * 3600   // 10:00 on a device at +03:00
        assertEquals("2024-05-01T10:00:00Z", HikvisionArchiveTime.iso(t, 10_800))
        assertEquals("20240501T100000Z", HikvisionArchiveTime.clock(t, 10_800))
        assertEquals(t, HikvisionArchiveTime.date("2024-05-01T10:00:00Z", 10_800)!!, 0.0)
        assertEquals(t, HikvisionArchiveTime.date(HikvisionArchiveTime.iso(t, 10_800), 10_800)!!, 0.0)
        assertEquals(t, HikvisionArchiveTime.date("2024-05-01T10:00:00.000+03:00", 10_800)!!, 0.0)
        assertNull(HikvisionArchiveTime.date("2024-05-01 10:00:00", 10_800))
    }
}
