package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One data row parsed from the paste, with the presets inferred for it. */
private data class BatchEntry(
    val host: String,
    val name: String,
    val type: MonitorType,
    val intervalSeconds: Int,
    val hasIntervalColumn: Boolean,
) {
    fun defaultTitle(): String {
        // An explicit name from the paste always wins over the derived title.
        if (name.isNotEmpty()) return name
        // Ping rows have no port, so the title is the bare host. Other types append their default
        // port, e.g. host "db1" with default port 22 gives "db1:22".
        return if (type == MonitorType.Ping) host else "$host:${type.defaultPort}"
    }
}

/** The first word of a console reply up to 24 characters — what we show as it. */
private fun answerLabel(firstLine: String): String {
    // Trim first so leading spaces don't make the first token empty. A blank reply still splits to
    // one empty word and falls back to the generic label. "  OK ready" gives "OK".
    val word = firstLine.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
    // Capped at 24 characters so one long token can't stretch the row.
    return if (word.isEmpty()) S.connected else word.take(24)
}
