package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.melvinor.watchpost.core.BatchAccess
import com.melvinor.watchpost.core.BatchDefaults
import com.melvinor.watchpost.core.BatchPaste
import com.melvinor.watchpost.core.BatchRow
import com.melvinor.watchpost.core.BatchType

@Composable
internal fun ColumnScope.typeMenu(
    defaults: BatchDefaults,
    type: MutableState<BatchType?>,
    port: MutableState<String>,
    onClose: () -> Unit,
) {
    // The first option clears the row's own type and names the default one.
    DropdownMenuItem(
        text = { Text(S.batchAsDefault(BatchAddModel.typeTitle(defaults.type))) },
        onClick = {
            type.value = null
            port.value = ""
            onClose()
        },
    )
    // Every choice, even reselecting the checked type, also clears port. Only the item equal to
    // type.value gets a check, so while the row uses the default type (null), no item is checked.
    BatchType.all.forEach { item ->
        DropdownMenuItem(
            text = { Text(BatchAddModel.typeTitle(item)) },
            onClick = {
                type.value = item
                port.value = ""
                onClose()
            },
            trailingIcon = {
                if (item == type.value) {
                    Icon(Icons.Filled.Check, contentDescription = null)
                }
            },
        )
    }
}

/**
 * Kept at top level, so every composition reuses the same label lambda.
 */
private val addButtonLabel: @Composable RowScope.() -> Unit = { Text(S.batchAdd) }

private val removeButtonLabel: @Composable RowScope.() -> Unit = { Text(S.batchRemove) }

@Composable
internal fun rowSaveButton(
    editing: BatchRow,
    model: BatchAddModel,
    name: MutableState<String>,
    host: MutableState<String>,
    access: BatchAccess,
    user: MutableState<String>,
    type: MutableState<BatchType?>,
    password: MutableState<String>,
    port: MutableState<String>,
    onClose: () -> Unit,
) {
    // The row is rebuilt from editing and the current field states, and model.update gets it
    // before onClose runs.
    TextButton(
        onClick = {
            model.update(built(editing, name, access, host, user, type, password, port))
            onClose()
        },
        content = addButtonLabel,
    )
}

@Composable
internal fun rowRemoveButton(
    editing: BatchRow,
    model: BatchAddModel,
    onClose: () -> Unit,
) {
    // Removal goes by editing.id, not by the row object.
    TextButton(
        onClick = {
            model.remove(editing.id)
            onClose()
        },
        content = removeButtonLabel,
    )
}

@Composable
internal fun PasteDialog(first: BatchPaste, model: BatchAddModel, onClose: () -> Unit) {
    // Neither state is keyed on first, so edits to paste and mapping survive recomposition, and a
    // new first passed while the dialog stays shown is ignored.
    val paste = remember { mutableStateOf(first) }
    val mapping = remember { mutableStateOf(first.columns) }
    // Counted from the current paste rather than first, so it follows any later change to
    // paste.value.
    val count = paste.value.dataRows.size

    AlertDialog(
        onDismissRequest = onClose,
        title = pasteDialogTitle,
        text = { pasteDialogContent(count, paste, mapping) },
        confirmButton = { pasteDialogConfirm(count, model, onClose, paste, mapping) },
        dismissButton = { pasteDialogDismiss(onClose) },
    )
}

private val pasteDialogTitle: @Composable () -> Unit = { Text(S.batchPasteImportedTitle) }
