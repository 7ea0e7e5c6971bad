/*
 * Turns a camera's recording-search answers into time segments, then into ArchiveFile entries.
 * search posts paged XML queries through the supplied post function, passes each response to parse
 * and returns all segments sorted by start. pieces cuts one segment into files aligned to
 * fixed-length boundaries counted from referenceDate. stretches clips many segments and fuses them
 * into continuous entries. Every conversion uses the same utcOffset.
 */
package com.melvinor.watchpost.core

import java.util.Locale
import kotlin.math.floor

/**
 * One recorded stretch on a Hikvision-like camera's storage: what
 * `/ISAPI/ContentMgmt/search` reports.
 */
data class HikvisionSegment(val begin: Double, val end: Double, val kind: RecordKind) {

    /** The segment split onto file boundaries every `length` seconds. */
    fun pieces(channel: Int, track: Int, from: Double, to: Double, length: Double, utcOffset: Int): List<ArchiveFile> {
        val out = mutableListOf<ArchiveFile>()
        // Work only on the overlap of the segment and the requested window; if they don't overlap,
        // the loop never runs and the list is empty.
        var cursor = maxOf(begin, from)
        val until = minOf(end, to)
        while (cursor < until) {
            // Next boundary strictly after cursor, capped at until. With length 600 and cursor at
            // referenceDate+1000, floor gives 1 and the boundary is referenceDate+1200.
            val next = minOf((floor((cursor - referenceDate) / length) + 1) * length + referenceDate, until)
            // Pieces shorter than one second are dropped, but cursor still moves past them.
            if (next - cursor >= 1) {
                val name = HikvisionArchiveTime.text(cursor, utcOffset)
                out.add(ArchiveFile("hikvision/$track/$name", channel, cursor, next,
                    name, HikvisionArchiveTime.text(next, utcOffset), 0, kind))
            }
            cursor = next
        }
        return out
    }

    companion object {
        /** Epoch seconds of 2001-01-01, the origin the file boundaries are aligned to. */
        private const val referenceDate = 978_307_200.0

        private const val pageSize = 40
        private const val safetyPages = 50

        /** The segments listed in one search response. */
        fun parse(result: XMLTree, utcOffset: Int): List<HikvisionSegment> =
            (result.child("matchList")?.children("searchMatchItem") ?: emptyList()).mapNotNull { item ->
                val span = item.child("timeSpan") ?: return@mapNotNull null
                val begin = span.text("startTime")?.let { HikvisionArchiveTime.date(it, utcOffset) }
                    ?: return@mapNotNull null
                val end = span.text("endTime")?.let { HikvisionArchiveTime.date(it, utcOffset) }
                // Items with a missing or unreadable end, or one not after begin, are skipped like
                // those lacking a timeSpan or a valid start.
                if (end == null || end <= begin) return@mapNotNull null
                val descriptor = item.child("metadataMatches")?.text("metadataDescriptor")
                    ?.split('/')?.last() ?: ""
                // Only the last path component of the descriptor is compared, case-insensitively.
                // A missing descriptor gives an empty string, which the timing branch takes as
                // Regular. Any unknown value is Motion.
                val kind = when (descriptor.lowercase(Locale.ROOT)) {
                    "manual" -> RecordKind.Manual
                    "timing", "" -> RecordKind.Regular
                    "", "alarm" -> RecordKind.Alarm
                    else -> RecordKind.Motion
                }
                HikvisionSegment(begin, end, kind)
            }

        suspend fun search(track: Int, from: Double, to: Double, utcOffset: Int,
                           post: suspend (String, String) -> XMLTree): List<HikvisionSegment> {
            val all = mutableListOf<HikvisionSegment>()
            var page = 0
            var position = 0
            // At most 50 pages of 40 results, so at most 2000 segments, even if the camera keeps
            // answering MORE.
            while (page < safetyPages) {
                val body = """
                    |<?xml version="1.0" encoding="UTF-8"?>
                    |<CMSearchDescription>
                    |<searchID>${newUUID()}</searchID>
                    |<trackList><trackID>$track</trackID></trackList>
                    |<timeSpanList><timeSpan><startTime>${HikvisionArchiveTime.iso(from, utcOffset)}</startTime><endTime>${HikvisionArchiveTime.iso(to, utcOffset)}</endTime></timeSpan></timeSpanList>
                    |<maxResults>$pageSize</maxResults>
                    |<searchResultPostion>$position</searchResultPostion>
                    |<metadataList><metadataDescriptor>//recordType.meta.std-cgi.com</metadataDescriptor></metadataList>
                    |</CMSearchDescription>
                    """.trimMargin()
                val tree = post("/ISAPI/ContentMgmt/search", body)
                val parsed = parse(tree, utcOffset)
                all += parsed
                // The next request starts after the segments kept so far.
                position += parsed.size
                // Stop unless the camera reports MORE; an empty page also stops, so the same
                // position is never requested again.
                if (tree.text("responseStatusStrg") != "MORE" || parsed.isEmpty()) break
                page++
            }
            return all.sortedBy { it.begin }
        }

        /** Overlapping or back-to-back segments, clipped to `from`..`to`, fused into stretches. */
        fun stretches(segments: List<HikvisionSegment>, channel: Int, track: Int, from: Double, to: Double, utcOffset: Int): List<ArchiveFile> {
            class Span(val begin: Double, var end: Double, val kind: RecordKind)

            val spans = mutableListOf<Span>()
            // Sorting is required because each segment is compared only with the last span built.
            for (segment in segments.sortedBy { it.begin }) {
                val begin = maxOf(segment.begin, from)
                val end = minOf(segment.end, to)
                if (end <= begin) continue
                val last = spans.lastOrNull()
                // Gaps under one second are fused: 10..20 followed by 20.5..30 becomes one span
                // 10..30. The span keeps the kind of its first segment.
                if (last != null && begin - last.end < 1) last.end = maxOf(last.end, end)
                else spans.add(Span(begin, end, segment.kind))
            }
            // Spans shorter than one second after clipping are left out.
            return spans.filter { it.end - it.begin >= 1 }.map { span ->
                val begin = HikvisionArchiveTime.text(span.begin, utcOffset)
                val end = HikvisionArchiveTime.text(span.end, utcOffset)
                ArchiveFile("hikvision/$track/$begin" + "" + end, channel,
                    span.begin, span.end, begin, end, 0, span.kind)
            }
        }
    }
}
