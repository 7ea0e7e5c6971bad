/*
 * Shows an edit dialog for one batch row, holding each field as local text state and rebuilding
 * the row from that state when the dialog closes. Tapping outside or pressing Done calls
 * model.update with the rebuilt row, Delete calls model.delete with the row as passed in, and
 * every path then calls onClose. Blank fields fall back to the model's defaults, which the labels
 * show.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.BatchAccess
import com.melvinor.watchpost.core.BatchRow
import com.melvinor.watchpost.core.BatchType

@Composable
private fun RowDialog(row: BatchRow, model: BatchAddModel, onClose: () -> Unit) {
    val defaults = model.defaults
    // State is keyed on row.id, so opening a different row resets every field, while recomposition
    // for the same row keeps the edits.
    var name by remember(row.id) { mutableStateOf(row.name) }
    var host by remember(row.id) { mutableStateOf(row.host) }
    var port by remember(row.id) { mutableStateOf(row.access?.port?.toString().orEmpty()) }
    var user by remember(row.id) { mutableStateOf(row.user.orEmpty()) }
    var password by remember(row.id) { mutableStateOf(row.password.orEmpty()) }
    var type by remember(row.id) { mutableStateOf(row.type) }
    var showPassword by remember { mutableStateOf(false) }
    // Scheme comes from the row's effective type; only the port is editable.
    val usualAccess = (type ?: defaults.type).usualAccess

    // A port outside 1..65535 or not numeric gives null access: "8080" becomes
    // BatchAccess(usualAccess.scheme, 8080), while "", "0" or "70000" become null. Empty user and
    // password also become null.
    fun built(): BatchRow = row.copy(
        type = type,
        name = name,
        host = host,
        access = port.toIntOrNull()?.takeIf { it in 1..65535 }?.let { BatchAccess(usualAccess.scheme, it) },
        user = user.ifEmpty { null },
        password = password.ifEmpty { null },
    )

    AlertDialog(
        onDismissRequest = { model.update(built()); onClose() },
        confirmButton = { TextButton(onClick = { model.update(built()); onClose() }) { Text("Done") } },
        dismissButton = { TextButton(onClick = { model.delete(row); onClose() }) { Text("Delete") } },
        title = { Text("Target") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PlatformDropdown(
                    value = (type ?: defaults.type).protocolId,
                    options = BatchType.entries.map { it.protocolId },
                    label = "Type",
                    onPick = { id -> type = BatchProtocol.findOrNull(id)?.batchType },
                    modifier = Modifier.fillMaxWidth(),
                )
                // WarnText gets a message only for an Unknown type that has an originalId, and
                // null otherwise.
                WarnText((type as? BatchType.Unknown)?.originalId?.let { "Unsupported plugin type kept for reference." })
                SettingsField(name, { name = it }, "Name", modifier = Modifier.fillMaxWidth())
                SettingsField(host, { host = it }, "Host", modifier = Modifier.fillMaxWidth())
                SettingsField(port, { port = it }, "Port (blank = ${usualAccess.port})", modifier = Modifier.fillMaxWidth())
                SettingsField(user, { user = it }, "User (blank = ${defaults.user})", modifier = Modifier.fillMaxWidth())
                SettingsField(password, { password = it }, "Password (blank = default)", modifier = Modifier.fillMaxWidth())
            }
        },
    )
}
