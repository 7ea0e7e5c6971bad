package com.melvinor.watchpost.core

/** Result of an event-log search. */
data class HikvisionLogPage(
    val entries: List<HikvisionLogEntry>,
    val hasMore: Boolean,
)
