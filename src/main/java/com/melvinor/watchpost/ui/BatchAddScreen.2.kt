/*
 * Builds the batch-add section, whose rows paste clipboard text, add a row, test connections and
 * clear rows, followed by the defaults area and two alert dialogs. Remembered local flags decide
 * which dialog is shown, and each dialog resets its own flag when closed. Pasting opens a paste
 * dialog when the clipboard holds non-blank text and a prompt otherwise. Clearing only happens
 * after the confirm dialog.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.BatchPaste
import kotlinx.coroutines.launch

@Composable
fun BatchAddScreen(
    model: BatchAddModel,
    store: DeviceStore,
    host: AppHost,
    onOpenDevice: (String) -> Unit,
) {
    var pastePrompt by remember { mutableStateOf(false) }
    var pasteText by remember { mutableStateOf<BatchPaste?>(null) }
    var addedRowId by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    val rows = model.rows
    val scope = rememberCoroutineScope()

    Section(S.batchInput, S.batchFormatHint) {
        FormRow(Modifier.clickable {
            // The assignment inside let yields Unit, which is non-null, so run is reached only
            // when the clipboard text is null or blank.
            host.clipboardText()?.takeIf { it.isNotBlank() }?.let { pasteText = BatchPaste(it) }
                ?: run { pastePrompt = true }
        }) { Text(S.batchPaste, modifier = Modifier.fillMaxWidth()) }
        Divider()
        FormRow(Modifier.clickable { addedRowId = model.addRowAfter().id }) {
            Text(S.batchAddRow, modifier = Modifier.fillMaxWidth())
        }
        Divider()
        // Testing needs at least one row and no test already running
        val canTest = rows.isNotEmpty() && !model.testing
        // The test runs in a scope tied to this composable, so leaving the screen cancels it; the
        // row is greyed and inert while canTest is false.
        FormRow(Modifier.clickable(enabled = canTest) { scope.launch { model.test(store) } }) { Text(S.testConnection, modifier = Modifier.fillMaxWidth(), color = if (canTest) Theme.accent else Theme.textTertiary, fontSize = 16.sp) }
        Divider()
        // Blank rows alone don't count, so three empty rows leave Clear disabled.
        val canClear = model.rows.any { !it.isBlank }
        FormRow(Modifier.clickable(enabled = canClear) { confirmClear = true }) { Text(S.batchClear, modifier = Modifier.fillMaxWidth(), color = if (model.rows.any { !it.isBlank }) Theme.offline else Theme.textTertiary, fontSize = 16.sp) }
    }
    Defaults(model, store)
    // The dialog stays up while pasteText is non-null; onClose nulls it, which removes the dialog
    // on the next recomposition.
    pasteText?.let { PasteDialog(it, model, onClose = { pasteText = null }) }

    if (pastePrompt) {
        AlertDialog(
            onDismissRequest = { pastePrompt = false },
            confirmButton = { TextButton(onClick = { pastePrompt = false }) { Text(S.ok) } },
        )
    }
    // Confirming clears the model and then hides the dialog; dismissing or cancelling hides it and
    // leaves the rows unchanged.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    model.clear()
                    confirmClear = false
                }) { Text(S.batchClear) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text(S.cancel) } },
        )
    }
}
