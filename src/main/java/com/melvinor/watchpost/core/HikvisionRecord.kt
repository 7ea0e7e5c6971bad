package com.melvinor.watchpost.core

/** The recorder's schedule vocabulary, as small pure functions. */
object HikvisionRecord {
    /** A retention range in days ("P{n}DT0H"); null when it has no day count. */
    fun days(duration: String): Int? =
        if (!duration.startsWith("P") || !duration.contains('D')) null
        else duration.drop(1).split('D').firstOrNull { it.isNotEmpty() }?.toIntOrNull()
    /**
     * Negative counts clamp to 0; duration(7) is "P7DT0H", which days reads back as 7.
     */
    fun duration(days: Int): String = "P${maxOf(0, days)}DT0H"

    /**
     * Per-day slot count the recorder advertises (the first `ScheduleBlock`'s `ScheduleActionSize`
     * attribute in the capabilities). Falls back to 8 when absent.
     */
    fun periodsPerDay(capabilities: XMLTree?): Int {
        fun find(node: XMLTree): Int? {
            // Searches depth-first; a non-numeric attribute keeps the search going.
            if (node.name == "ScheduleBlock") node.attributes["ScheduleActionSize"]?.toIntOrNull()?.let { return it }
            for (child in node.children) find(child)?.let { return it }
            return null
        }
        return capabilities?.let { find(it) } ?: 8
    }

    /** The (channel, stream) a track id selects, packed as `channel*100 + stream`. */
    fun channel(track: Int): Pair<Int, Int> = track / 100 to track % 100
}
