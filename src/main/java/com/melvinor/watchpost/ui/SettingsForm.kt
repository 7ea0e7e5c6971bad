package com.melvinor.watchpost.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.JSONPathComponent

// ─── The settings form kit: headers, notes and rows shared by the settings sections. ───

/** The path of one top-level key of a block. */
fun key(name: String): List<JSONPathComponent> = listOf(JSONPathComponent.Key(name))

/** Loads the blocks [section] shows, once per model and section. */
@Composable
fun LoadBlocks(model: SettingsModel, section: SettingsSection) {
    LaunchedEffect(model, section) {
        model.loadAll(section.blocks.mapNotNull(model::block))
    }
}

/** A section header above a group of rows. */
@Composable
fun FormHeader(title: String) {
    Text(
        title.uppercase(),
        modifier = Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 7.dp),
        color = Theme.textSecondary,
        fontSize = 13.sp,
    )
}

/** An explanation under a group of rows; [strong] sets it in semibold. */
@Composable
fun FormNote(text: String, color: Color = Theme.textSecondary, strong: Boolean = false) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 7.dp, end = 16.dp),
        color = color,
        fontSize = 13.sp,
        lineHeight = 17.sp,
        fontWeight = if (strong) FontWeight.SemiBold else null,
    )
}

/** A row with a [label] at its start and its control at the end. */
@Composable
fun FormRow(label: String, content: @Composable RowScope.() -> Unit) {
    FormRow {
        Text(label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
        content()
    }
}

/** A row that runs [onClick] when tapped. */
@Composable
fun FormRow(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    FormRow(modifier = Modifier.clickable(onClick = onClick), content = content)
}

/** The current [value] and a menu of [options]; [onPick] gets the index picked. */
@Composable
fun ChoiceField(value: String, options: List<String>, onPick: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Text(
            value,
            modifier = Modifier.clickable { open = true }.padding(vertical = 8.dp),
            color = Theme.accent,
            fontSize = 16.sp,
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = { open = false; onPick(index) },
                    trailingIcon = { if (option == value) Icon(Icons.Filled.Check, contentDescription = null) },
                )
            }
        }
    }
}

/** A read-only row: [label] at the start, [value] at the end. */
@Composable
fun InfoRow(label: String, value: String, color: Color = Theme.textSecondary) {
    FormRow {
        Text(label, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
        Text(value, color = color, fontSize = 16.sp, textAlign = TextAlign.End)
    }
}

/** A labelled block holding a wider control, such as a text field. */
@Composable
fun FieldBlock(label: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = Theme.textSecondary, fontSize = 13.sp)
        content()
    }
}

/** A whole-pane message, with an optional action under it. */
@Composable
fun Notice(title: String, body: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(body, color = Theme.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/** A scrolling pane of form rows. */
@Composable
fun FormPane(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        content()
    }
}

/** A section header with its own gap above it. */
@Composable
fun FormSectionHeader(title: String, spacingTop: Dp = 22.dp) {
    Text(
        title.uppercase(),
        modifier = Modifier.padding(start = 16.dp, top = spacingTop, end = 16.dp, bottom = 7.dp),
        color = Theme.textSecondary,
        fontSize = 13.sp,
    )
}

/** A note under a group of rows. */
@Composable
fun FormFooter(text: String) = FormNote(text)

/** A labelled text field; [supportingError] shows under it while [isError]; [action] runs on the keyboard's done. */
@Composable
fun FormField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    isError: Boolean = false,
    supportingError: String? = null,
    enabled: Boolean = true,
    secure: Boolean = false,
    action: () -> Unit = {},
) {
    FieldBlock(label) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            singleLine = true,
            isError = isError,
            supportingText = supportingError?.takeIf { isError }?.let { { Text(it) } },
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = if (secure) KeyboardType.Password else KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { action() }),
        )
    }
}

/** One choice of a [FormPicker]: the [value] stored and the [label] shown. */
class PickerOption(val value: String, val label: String)

/** A labelled row showing [value]; picking one of [options] hands its value to [onPick]. */
@Composable
fun FormPicker(label: String, value: String, options: List<PickerOption>, onPick: (String) -> Unit) {
    FormRow(label) {
        ChoiceField(options.firstOrNull { it.value == value }?.label ?: value, options.map { it.label }) { onPick(options[it].value) }
    }
}

/** A switch row with a [title] and a [subtitle] under it. */
@Composable
fun FormSwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    FormRow {
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Text(title, color = Color.White, fontSize = 16.sp)
            Text(subtitle, color = Theme.textSecondary, fontSize = 13.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
