package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.BatchColumn
import com.melvinor.watchpost.core.BatchPaste

// Body of the paste dialog: the summary line, the header switch and the column pickers.
@Composable
internal fun pasteDialogContent(
    count: Int,
    pasteState: MutableState<BatchPaste>,
    columnsState: MutableState<List<BatchColumn>>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The column count is read from the first row of cells; an empty paste shows 0.
        val columnCount = pasteOf(pasteState).cells
            .firstOrNull()?.size ?: 0
        Text(
            S.pasteSummary(count, columnCount),
            fontSize = 14.sp, color = Theme.textSecondary,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(S.firstRowHeaders, modifier = Modifier.weight(1f), fontSize = 15.sp)
            // The new paste is stored first, so the re-read on the next line gets columns derived
            // from the header choice just made; the picked columns are replaced by those of the
            // new paste.
            Switch(
                checked = pasteOf(pasteState).hasHeader,
                onCheckedChange = { flag ->
                    setPaste(pasteState, pasteOf(pasteState).withHeader(flag))
                    setColumns(columnsState, pasteOf(pasteState).columns)
                },
            )
        }

        // One column picker per pasted column, each previewed with its header or first value.
        columnsOf(columnsState).forEachIndexed { index, chosen ->
            val header = pasteOf(pasteState).headers?.getOrNull(index)
                ?: pasteOf(pasteState).dataRows.firstOrNull()?.getOrNull(index) ?: ""
            // A missing header or first value shows a dash, so the row label is never blank.
            val preview = header.ifEmpty { "—" }
            // A pick copies the list and replaces only this index, leaving the other columns'
            // choices unchanged.
            ChoiceRow(preview, BatchAddModel.columnTitle(chosen)) { close ->
                BatchColumn.entries.forEach { column ->
                    DropdownMenuItem(
                        text = { Text(BatchAddModel.columnTitle(column)) },
                        onClick = {
                            val updated = columnsOf(columnsState).toMutableList()
                            updated[index] = column
                            setColumns(columnsState, updated)
                            close()
                        },
                        trailingIcon = {
                            if (column == chosen) Icon(Icons.Filled.Check, null)
                        },
                    )
                }
            }
        }

    }
}
