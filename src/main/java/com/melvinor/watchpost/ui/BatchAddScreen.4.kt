/*
 * Builds the batch-add screen's defaults editing from two private overloads of Defaults and a
 * shared row layout. The first overload lists editable defaults (type, name, host, site,
 * included-by-default). Each edit copies the current model.defaults with one field changed and
 * passes the result to model.changeDefaults. Type is picked in a dialog opened by a local typePick
 * flag. The second overload, which also takes a DeviceStore, switches one section between a field
 * input editor and summary lines for type, user and password, chosen by model.inputActive.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.BatchIssue
import com.melvinor.watchpost.core.BatchRow
import com.melvinor.watchpost.core.BatchType

// MARK: - Defaults

@Composable
private fun Defaults(model: BatchAddModel) {
    // Every handler below copies this snapshot from the current composition, so each edit replaces
    // the whole defaults value with exactly one field changed.
    val defaults = model.defaults
    // Local UI state only: true while the type dialog is shown; it is not kept in the model.
    var typePick by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        DefaultsRow(S.batchDefType, onClick = { typePick = true }) {
            Text(BatchAddModel.typeTitle(defaults.type), color = Theme.textSecondary, fontSize = 16.sp)
        }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.2f), thickness = 0.5.dp)
        // The onClick is a no-op here, and DefaultsRow only attaches clicks to the type row
        // anyway; the text field takes its own input.
        DefaultsRow(S.batchDefName, onClick = {}) {
            BasicTextField(
                value = defaults.name,
                onValueChange = {
                    model.changeDefaults(defaults.copy(name = it))
                },
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = Theme.textSecondary,
                    fontSize = 16.sp,
                    textAlign = TextAlign.End,
                ),
                cursorBrush = SolidColor(Theme.accentFg),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterEnd, modifier = Modifier.fillMaxWidth()) { inner() }
                },
            )
        }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.2f), thickness = 0.5.dp)
        DefaultsRow(S.batchDefHost, onClick = {}) {
            BasicTextField(
                value = defaults.host,
                onValueChange = {
                    model.changeDefaults(defaults.copy(host = it))
                },
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = Theme.textSecondary,
                    fontSize = 16.sp,
                    textAlign = TextAlign.End,
                ),
                cursorBrush = SolidColor(Theme.accentFg),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterEnd, modifier = Modifier.fillMaxWidth()) { inner() }
                },
            )
        }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.2f), thickness = 0.5.dp)
        DefaultsRow(S.platformDeviceSiteSection, onClick = {}) {
            // When no site is chosen yet, the first platform site is shown as selected; with an
            // empty site list the selection is null. Picking a site stores only its id in the
            // defaults.
            SiteDropdown(
                sites = model.platformSites,
                selected = model.chosenSite ?: model.platformSites.firstOrNull(),
                onSelect = { s -> model.changeDefaults(defaults.copy(siteId = s.id)); Unit },
            )
        }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.2f), thickness = 0.5.dp)
        // The whole row toggles the flag by negating the current value, while the checkbox sets
        // the value it reports; both go through changeDefaults.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    model.changeDefaults(defaults.copy(includedByDefault = !defaults.includedByDefault))
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(S.batchIncludedByDefault, color = Theme.textPrimary, fontSize = 16.sp)
                BoxHelpMark(text = S.batchIncludedByDefaultHelp, isExpressive = true)
            }
            Checkbox(
                checked = defaults.includedByDefault,
                onCheckedChange = { model.changeDefaults(defaults.copy(includedByDefault = it)) },
            )
        }
    }

    if (typePick) {
        AlertDialog(
            onDismissRequest = { typePick = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { typePick = false }) { Text(S.canCancel) }
            },
            title = { Text(S.batchDefType) },
            text = {
                Column {
                    // The dialog offers every BatchType constant in declaration order, each titled
                    // by BatchAddModel.typeTitle.
                    for (t in BatchType.values()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Changing the type also clears label to null, then closes the
                                    // dialog in the same click.
                                    model.changeDefaults(defaults.copy(type = t, label = null))
                                    typePick = false
                                }
                                .padding(vertical = 12.dp),
                        ) {
                            Text(BatchAddModel.typeTitle(t), color = Theme.textPrimary, fontSize = 16.sp)
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun DefaultsRow(title: String, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    // Clickability is decided by comparing the title text, so only the row titled S.batchDefType
    // reacts to taps; a different title string, even with a real onClick, gets no click modifier.
    val hasClick = title == S.batchDefType
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (hasClick) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes 35% of the width and the trailing content 65%, right-aligned, so long
        // field values stay on the right edge.
        Text(title, color = Theme.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(0.35f))
        Box(modifier = Modifier.weight(0.65f), contentAlignment = Alignment.CenterEnd) { trailing() }
    }
}

@Composable
private fun Defaults(model: BatchAddModel, store: DeviceStore) {
    // Read once per composition: input selects which branch fills the section, and dirty and n
    // feed the discard button's state.
    val input = model.inputActive
    val dirty = model.isDirty()
    val n = model.rows.size

    // Outside input mode the title shows the row count, for example three rows gives S.batchRows
    // followed by S.batchAddCount(3) in parentheses.
    val sectionTitle = if (input) {
        model.inputTitle
    } else {
        "${S.batchRows} (${S.batchAddCount(n)})"
    }
    val sectionFooter = if (input) {
        S.batchDefaultNote
    } else {
        S.batchNote
    }

    Section(
        title = sectionTitle,
        footer = sectionFooter,
    ) {
        if (input) {
            // Edits whichever field model.inputField names, with the store passed through to the
            // editor.
            DeviceFieldInputEditor(
                field = model.inputField,
                model = model,
                store = store,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // Setting inputActive to false leaves the editor, so the summary branch is chosen when
            // this recomposes.
            TextButton(
                onClick = { model.inputActive = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
            ) {
                Text(S.batchInputDone)
            }
        } else {
            // Remembered per model so the same lambda instance is passed on each recomposition; a
            // new model creates new lambdas.
            val onClick: () -> Unit = remember(model) { { model.openInput(BatchField.TYPE) } }
            DeviceDetailLine(
                label = "TYPE",
                value = DeviceFieldFormat.typeLabel(model.defaults.type),
                onClick = onClick,
            )
            Divider()
            val onClick2: () -> Unit = remember(model) { { model.openInput(BatchField.USER) } }
            DeviceDetailLine(
                label = "USER",
                value = model.defaults.user.ifBlank { S.detailNotSet },
                onClick = onClick2,
            )
            Divider()
            // The password value is never shown: an empty password reads as not set, any other as
            // a fixed mask.
            val onClick3: () -> Unit = remember(model) { { model.openInput(BatchField.PASS) } }
            DeviceDetailLine(
                label = "PASSWORD",
                value = if (model.defaults.password.isEmpty()) S.detailNotSet else "••••••••",
                onClick = onClick3,
            )
            Divider()
            // For example, one row with nothing changed gives false and a dimmed label; two rows,
            // or one dirty row, give true and the accent color.
            val canDismiss = n > 1 || dirty
            TextButton(
                onClick = {},
            ) {
                Text(
                    S.batchDiscardAll,
                    fontSize = 16.sp,
                    color = if (canDismiss) LocalAccent.current else Color.White30,
                )
            }
        }
    }
}
