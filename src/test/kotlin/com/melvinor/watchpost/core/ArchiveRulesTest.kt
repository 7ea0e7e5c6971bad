/*
 * Tests the Hikvision archive rules on fixed times. Segments are cut into files on a ten-second
 * grid and clipped to an asked range, segments are fused into export stretches, and record kinds
 * are read from search-result XML. Every time is built by t from one midnight, and east is the
 * zone offset passed in seconds.
 */
package com.melvinor.watchpost.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules under the archive: Hikvision segments cut into files and fused for export, and record types. */
class ArchiveRulesTest {
    private val east = 3 * 3600
    /** [h]:[m]:[s] on 2024-05-01 at +03:00. */
    private fun t(h: Int, m: Int, s: Double = 0.0) = 1_714_510_800.0 + h * 3600 + m * 60 + s
    private val dayStart = t(0, 0)
    private val dayEnd = t(24, 0)

    /**
     * Cuts with a grid of 10.0 and reports each piece as seconds after 10:00, so 10:00:03.5 reads
     * as 3.5.
     */
    private fun HikvisionSegment.spans(from: Double = dayStart, to: Double = dayEnd) =
        pieces(1, 101, from, to, 10.0, east).map { (it.begin - t(10, 0)) to (it.end - t(10, 0)) }

    @Test
    fun segmentsAreCutOnTheTenSecondGridAndClipped() {
        val segment = HikvisionSegment(t(10, 0, 3.5), t(10, 0, 31.0), RecordKind.Motion)
        // From 3.5 to 31.0, the cuts fall at 10, 20 and 30, leaving partial first and last pieces
        // and full inner ones.
        assertEquals(listOf(3.5 to 10.0, 10.0 to 20.0, 20.0 to 30.0, 30.0 to 31.0), segment.spans())
        val first = segment.pieces(1, 101, dayStart, dayEnd, 10.0, east).first()
        // The begin text keeps whole seconds: 3.5 prints as 03.
        assertEquals("2024-05-01 10:00:03", first.beginText)
        assertEquals(RecordKind.Motion, first.kind)
        // The asked range clips the segment; a leftover under a second is no file.
        assertEquals(listOf(15.0 to 20.0, 20.0 to 25.5), segment.spans(t(10, 0, 15.0), t(10, 0, 25.5)))
        // From 0 to 10.5, the cut at 10 leaves a tail of 0.5 s, so only one piece remains.
        assertEquals(listOf(0.0 to 10.0), HikvisionSegment(t(10, 0), t(10, 0, 10.5), RecordKind.Regular).spans())
    }

    @Test
    fun exportFusesSegmentsThatTouch() {
        val segments = listOf(
            HikvisionSegment(t(10, 1), t(10, 1, 5.0), RecordKind.Regular),
            HikvisionSegment(t(10, 0), t(10, 0, 20.0), RecordKind.Motion),
            HikvisionSegment(t(10, 0, 20.5), t(10, 0, 40.0), RecordKind.Motion),
        )
        // The input is unsorted. The two Motion segments, half a second apart, fuse into one
        // stretch clipped at the asked start of 10:00:05. The Regular one at 10:01 stays separate
        // and comes second.
        val files = HikvisionSegment.stretches(segments, 1, 101, t(10, 0, 5.0), t(11, 0), east)
        assertEquals(listOf(t(10, 0, 5.0) to t(10, 0, 40.0), t(10, 1) to t(10, 1, 5.0)), files.map { it.begin to it.end })
        assertEquals(listOf(RecordKind.Motion, RecordKind.Regular), files.map { it.kind })
    }

    @Test
    fun hikvisionRecordTypesComeFromTheDescriptor() {
        fun kind(type: String): RecordKind {
            val xml = "<CMSearchResult><matchList><searchMatchItem><timeSpan>" +
                "<startTime>2024-05-01T10:00:00Z</startTime><endTime>2024-05-01T10:00:10Z</endTime></timeSpan>" +
                "<metadataMatches><metadataDescriptor>recordType.meta.std-cgi.com/$type</metadataDescriptor>" +
                "</metadataMatches></searchMatchItem></matchList></CMSearchResult>"
            // Each case wraps one ten-second match whose descriptor ends in the type under test.
            // Upper and lower case and the VMD name are all covered below.
            return HikvisionSegment.parse(XMLTree.parse(xml)!!, east).single().kind
        }
        assertEquals(RecordKind.Regular, kind("timing"))
        assertEquals(RecordKind.Manual, kind("MANUAL"))
        assertEquals(RecordKind.Alarm, kind("alarm"))
        assertEquals(RecordKind.Motion, kind("motion"))
        assertEquals(RecordKind.Motion, kind("VMD"))
    }
}
