/*
 * Shows a dialog that previews pasted batch data, lets the user switch each header column on or
 * off, and hands the resulting rows to the batch-add model. Column choices live in local state
 * seeded from the paste's suggested columns, and the row count is recomputed from them on every
 * recomposition. Confirming builds rows for a chosen vendor, passes them to the model's paste
 * method, then dismisses the dialog.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.BatchPaste
import com.melvinor.watchpost.core.BatchType
import com.melvinor.watchpost.core.Vendor

@Composable
private fun PasteDialog(initial: BatchPaste, model: BatchAddModel, onDismiss: () -> Unit) {
    // Both states are remembered without keys, so they are seeded from initial only on first
    // composition; a different initial passed while the dialog stays composed is ignored.
    var paste by remember { mutableStateOf(initial) }
    var columns by remember { mutableStateOf(initial.suggestedColumns()) }
    // This count is used for both the confirm button's enabled flag and its label, so a selection
    // that yields zero rows disables confirming.
    val count = paste.withColumns(columns).rows().size

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(S.pasteTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(S.pasteHint, style = MaterialTheme.typography.bodySmall)
                // The column chips appear only when the paste has headers; without headers only
                // the hint texts are shown.
                if (paste.headers.isNotEmpty()) {
                    Text(
                        S.pasteColumns(paste.columnCount),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        val headers = paste.headers
                        // Each chip's index is used both into headers and into the columns list,
                        // so the two are read position by position.
                        headers.indices.forEach { index ->
                            FilterChip(
                                selected = columns.getOrNull(index) != null,
                                onClick = {
                                    columns = columns.toMutableList().also { list ->
                                        list[index] = when (list[index]) {
                                            // Switching a column off stores null, and switching it
                                            // back on re-infers it from the header text, so the
                                            // choice originally suggested is replaced by
                                            // inferColumn's result rather than restored.
                                            null -> inferColumn(headers[index])
                                            else -> null
                                        }
                                    }
                                },
                                label = { Text(headers[index]) },
                            )
                        }
                    }
                }
                Text(
                    S.pastePortsHint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = count > 0,
                onClick = {
                    // Use the default type's vendor when batch types support it, else ONVIF.
                    val vendor = model.defaults.type.vendor
                        .takeIf { it in BatchType.vendors }
                        ?: Vendor.Onvif
                    model.paste(paste.withColumns(columns).rows(vendor))
                    onDismiss()
                },
            ) { Text(S.pasteRows(count)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(S.cancel) } },
    )
}
