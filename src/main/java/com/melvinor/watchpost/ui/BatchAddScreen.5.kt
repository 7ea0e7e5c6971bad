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

/** The starting state of a row's control check; `null` means it wasn't checked. */
private sealed class BatchCheck {
    object Running : BatchCheck()
    data class Answers(val label: String) : BatchCheck()
    object NoAnswer : BatchCheck()
    object Refused : BatchCheck()
    data class Skipped(val row: Int) : BatchCheck()
}

/** The first word of a console reply up to 24 characters — what we show as it. */
private fun answerLabel(firstLine: String): String {
    // Trim first so leading spaces don't make the first token empty. A blank reply still splits to
    // one empty word and falls back to the generic label. "  OK ready" gives "OK".
    val word = firstLine.trim().split(Regex("\\s+")).firstOrNull().orEmpty()
    // Capped at 24 characters so one long token can't stretch the row.
    return if (word.isEmpty()) S.connected else word.take(24)
}

/** Control-check result line. */
@Composable
private fun checkLine(check: BatchCheck?) {
    when (check) {
        // Unchecked rows draw nothing, so they take no extra line.
        null -> Unit
        BatchCheck.Running -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 1.5.dp)
            Text(S.connecting, fontSize = 13.sp, color = Theme.textSecondary)
        }
        is BatchCheck.Answers -> Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, since the label beside the icon already says it.
            Icon(
                Icons.Filled.Check, contentDescription = null,
                tint = Theme.online, modifier = Modifier.size(14.dp),
            )
            Text(check.label, fontSize = 13.sp, color = Theme.online)
        }
        BatchCheck.NoAnswer -> CheckProblem(S.batchNoAnswer)
        BatchCheck.Refused -> CheckProblem(S.batchRefused)
        is BatchCheck.Skipped -> Text(
            S.batchSkipped(check.row),
            fontSize = 13.sp, color = Theme.textSecondary,
        )
    }
}

@Composable
private fun CheckProblem(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.ErrorOutline, contentDescription = null,
            tint = Theme.offline, modifier = Modifier.size(14.dp),
        )
        Text(text, fontSize = 13.sp, color = Theme.offline)
    }
}
