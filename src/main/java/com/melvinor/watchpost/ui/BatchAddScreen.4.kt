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
    // Each edit below copies this snapshot of defaults, changing one field. Between
    // recompositions, the last change wins over any field set by an earlier one.
    val defaults = model.defaults
    var typePick by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        DefaultsRow(S.batchDefType, onClick = { typePick = true }) {
            Text(BatchAddModel.typeTitle(defaults.type), color = Theme.textSecondary, fontSize = 16.sp)
        }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.2f), thickness = 0.5.dp)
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
            SiteDropdown(
                sites = model.platformSites,
                selected = model.chosenSite ?: model.platformSites.firstOrNull(),
                onSelect = { s -> model.changeDefaults(defaults.copy(siteId = s.id)); Unit },
            )
        }
        HorizontalDivider(color = Theme.textSecondary.copy(alpha = 0.2f), thickness = 0.5.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping anywhere on the row flips the flag, and the checkbox sets it
                    // directly. Both routes write the same field.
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
                    // The dialog lists the types in their declaration order.
                    for (t in BatchType.values()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Picking a type clears label, so a label chosen for the
                                    // previous type does not carry over.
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
    // Only the type row gets a click handler, chosen by comparing the title with S.batchDefType.
    // Any onClick passed with another title is ignored, so taps there reach the text field or
    // dropdown instead.
    val hasClick = title == S.batchDefType
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (hasClick) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes 35% of the width and the trailing control 65%, with the control
        // right-aligned.
        Text(title, color = Theme.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(0.35f))
        Box(modifier = Modifier.weight(0.65f), contentAlignment = Alignment.CenterEnd) { trailing() }
    }
}

// MARK: - Row line

@Composable
private fun RowLine(
    number: Int,
    row: BatchRow,
    model: BatchAddModel,
    issue: BatchIssue?,
    check: BatchCheck,
    onEdit: () -> Unit,
) {
    val effective = model.defaults.resolve(row)
    val isBlank = row.isBlank
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onEdit)
            .padding(end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blocking issue shows the row as unchecked even when row.included is true. The stored
        // flag is left as it is, so the row shows as checked again once the issue is gone.
        val checked = row.included && (issue == null || !issue.blocks)
        // Blank rows and rows with a blocking issue cannot be toggled, so their stored included
        // value can only change from outside this checkbox.
        Checkbox(
            checked = checked,
            onCheckedChange = { newValue ->
                model.update(row.copy(included = newValue))
            },
            enabled = !isBlank && (issue == null || !issue.blocks),
        )
        Column(
            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val title = if (isBlank) S.rowNumber(number) else {
                // An effective host of "" shows the no-address text, not an empty title.
                if (effective.host.isEmpty()) S.batchNoAddress else effective.host
            }
            // White is kept for rows that are filled in and checked. Blank or unchecked rows are
            // dimmed.
            Text(title, color = if (!isBlank && checked) Color.White else Theme.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

            if (!isBlank) {
                // The type is listed only when the row sets its own type. Rows that take the
                // default show no type part, even though effective.type is still resolved.
                val typePart = if (row.type != null) BatchAddModel.typeTitle(effective.type) else null
                val parts = listOfNotNull(
                    effective.name.ifEmpty { null },
                    typePart,
                    ":${effective.access.port}",
                )
                Text(parts.joinToString(" · "), color = Theme.textSecondary, fontSize = 13.sp)
            }
            issueText(issue)?.let { (text, isError) ->
                Text(text, color = if (isError) Theme.offline else Theme.textSecondary, fontSize = 13.sp)
            }
            checkLine(check)
        }
    }
}

@Composable
private fun issueText(issue: BatchIssue?): Pair<String, Boolean>? = when (issue) {
    null -> null
    // The Boolean marks an error colour. Every issue except OutsideNetwork counts as an error.
    BatchIssue.NoAddress -> S.batchNoAddress to true
    BatchIssue.BadAddress -> S.batchBadAddress to true
    is BatchIssue.SameAs -> S.batchSameAs(issue.row) to true
    is BatchIssue.InRegistry -> S.batchInRegistry(issue.name) to true
    is BatchIssue.OutsideNetwork -> S.batchOutside(issue.network) to false
}
