package com.melvinor.watchpost.core

/** A recording available on the DVR.
 *  Times are `DeviceClock` UTC epochs; the `*Text` forms are device-local strings kept for display
 *  and as the exact keys the query/download take. */
data class ArchiveFile(
    val name: String,
    val channel: Int,
    val begin: Double,
    val end: Double,
    val beginText: String,
    val endText: String,
    val size: Long,
    val kind: RecordKind,
) {
    val id: String get() = name

    val duration: Double get() = end - begin

    companion object {
        /** Parse one item of `OPFileQuery` → `FileInfoList[]`. Null when the item lacks the name or
         *  times, or the times can't be parsed. */
        internal fun parse(v: JSONValue, channel: Int, timeMin: Int): ArchiveFile? {
            val name = v["FileName"]?.string ?: return null
            val beginText = v["BeginTime"]?.string ?: return null
            val endText = v["EndTime"]?.string ?: return null
            val begin = DeviceTimeZone.epochSeconds(beginText, timeMin) ?: return null
            val end = DeviceTimeZone.epochSeconds(endText, timeMin) ?: return null
            val lengthHex = v["FileLength"]?.string ?: "0"
            val kb = lengthHex.replace("0x", "").toLongOrNull(16)
                ?: v["FileLength"]?.int?.toLong() ?: 0L
            // Record-type code: first letter of the second part of the file name.
            val code = name.split('/').last().split('[').drop(1).firstOrNull()?.take(1) ?: ""
            return ArchiveFile(name, channel, begin.toDouble(), end.toDouble(), beginText, endText, kb * 1024, RecordKind.ofXiongmaiCode(code) ?: RecordKind.Regular)
        }
    }
}
