@file:JvmName("HikvisionLogKt")

package com.melvinor.watchpost.core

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
