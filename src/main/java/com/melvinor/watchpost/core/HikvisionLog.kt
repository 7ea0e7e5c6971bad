package com.melvinor.watchpost.core

/**
 * On-device event-log search (ISAPI `CMSearchDescription`) — composes the
 * request body and parses the result page. `utcOffset` maps epoch seconds
 * to and from the device's naive wall-clock (see [HikvisionArchiveTime]).
 */
object HikvisionLog {

    /** Default page size. */
    const val PAGE_SIZE = 100

    /**
     * Render a logSearch request body for a time range. `kind` null = the broad
     * `log.std-cgi.com` catch-all; a [HikvisionLogKind] narrows it to one metaId.
     * `from`/`to` are epoch seconds mapped to the device wall-clock via `utcOffset`.
     * `position` is the paging cursor (`searchResultPostion`), only sent when positive.
     */
    internal fun request(
        kind: HikvisionLogKind?,
        from: Double,
        to: Double,
        position: Int,
        limit: Int,
        utcOffset: Int,
        searchID: String = newUUID(),
    ): String {
        // With no kind this is the catch-all metaId; otherwise the kind's raw value becomes one
        // more path segment.
        val meta = if (kind == null) {
            "log.std-cgi.com"
        } else {
            "log.std-cgi.com/${kind.rawValue}"
        }
        var body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CMSearchDescription><searchID>$searchID</searchID><metaId>$meta</metaId>"
        body += "<timeSpanList><timeSpan><startTime>${HikvisionArchiveTime.iso(from, utcOffset)}</startTime>"
        body += "<endTime>${HikvisionArchiveTime.iso(to, utcOffset)}</endTime></timeSpan></timeSpanList>"
        body += "<maxResults>$limit</maxResults>"
        // The first page (position 0) omits the cursor entirely.
        if (position > 0) {
            body += "<searchResultPostion>$position</searchResultPostion>"
        }
        return body + "</CMSearchDescription>"
    }

    /**
     * Parse a result page. `utcOffset` must match the request's so the device
     * wall-clock converts back to epoch seconds. `first` (the request's
     * `searchResultPostion`) gives each `searchMatchItem` its index
     * (`first` + row index). A row without a parsable `StartDateTime` is dropped.
     */
    internal fun parse(result: XMLTree, utcOffset: Int, first: Int = 0): HikvisionLogPage {
        // A response with no matchList gives an empty page that reports no more rows.
        val rows = result.child("matchList")?.children("searchMatchItem") ?: emptyList()
        // The index counts dropped rows too, so with first = 100 the third row is numbered 102
        // even if an earlier row was skipped.
        val entries = rows.mapIndexedNotNull { index, item ->
            val ld = item.child("logDescriptor") ?: item
            val rawStart = ld.text("StartDateTime") ?: return@mapIndexedNotNull null
            val timestamp = HikvisionArchiveTime.date(rawStart, utcOffset) ?: return@mapIndexedNotNull null
            // For "log.std-cgi.com/a/b/c", segment 1 is major "a", segment 2 is minor "b", and
            // segment 3 "c" is the detail fallback.
            val parts = (ld.text("metaId") ?: "").split('/')
            val major = parts.getOrElse(1) { "" }
            val minor = parts.getOrElse(2) { "" }
            val localId = ld.text("localId").orEmpty()
            // hddInfo rows never carry a detail; otherwise localId wins, and the fourth metaId
            // segment is used when it is empty.
            val detail = if (parts.getOrElse(1) { "" } == "hddInfo") "" else localId.ifEmpty { parts.getOrElse(3) { "" } }
            HikvisionLogEntry(
                first + index,
                timestamp,
                major,
                minor,
                detail,
                ld.text("userName") ?: "",
                (ld.text("ipAddress")?.takeIf { it.isNotEmpty() && it != "0.0.0.0" }
                    ?: ld.text("ipv6Address")?.takeIf { it.isNotEmpty() && it != "::" })
                    .orEmpty(),
                (ld.text("additionInformation") ?: "").trim(),
            )
        }
        // A "MORE" status on an empty page still ends paging, so callers never loop on empty
        // results.
        return HikvisionLogPage(entries, result.text("responseStatusStrg") == "MORE" && rows.isNotEmpty())
    }
}

/**
 * Searches the device's event log (`POST /ISAPI/ContentMgmt/logSearch`).
 *
 * @param kind severity group to search, or `null`
 * @param from start of the search window
 * @param to end of the search window
 * @param position result page offset
 * @param limit page size
 */
suspend fun HikvisionDevice.log(
    kind: HikvisionLogKind?,
    from: Double,
    to: Double,
    position: Int = 0,
    limit: Int = HikvisionLog.PAGE_SIZE,
): HikvisionLogPage {
    // One offset is fetched per search and shared by the request and the parse, so window times
    // and returned entry times use the same offset.
    val offset = utcOffset()
    val body = HikvisionLog.request(kind, from, to, position, limit, offset)
    val envelope = isapi().post("/ISAPI/ContentMgmt/logSearch", body)
    return HikvisionLog.parse(envelope, offset, position)
}
