package com.melvinor.watchpost.core

data class LogEntry(
    /** The camera's own position of this entry in its log. */
    val position: Int,
    val time: String,
    val type: String,
    val user: String,
    val data: String,
) {
    /**
     * Identity is the log position, so entries sharing a position share an id.
     */
    val id get() = position
}
