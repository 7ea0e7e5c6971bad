/*
 * Composes a screen for adding many devices at once, made of a defaults section, a numbered list
 * of rows, action buttons and dialogs for editing a row, importing pasted table text and
 * confirming a discard. The rows, defaults, test results and issues all live in the BatchAddModel
 * held by the store, and the screen itself keeps only which dialog is open. The row dialog keeps
 * its edits in its own states until Save writes a rebuilt row through model.update. The paste
 * dialog likewise keeps its own parse and column mapping until its confirm button hands the parsed
 * rows to model.paste.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.BatchAccess
import com.melvinor.watchpost.core.BatchColumn
import com.melvinor.watchpost.core.BatchDefaults
import com.melvinor.watchpost.core.BatchIssue
import com.melvinor.watchpost.core.BatchPaste
import com.melvinor.watchpost.core.BatchRow
import com.melvinor.watchpost.core.BatchType
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.Vendor
import kotlinx.coroutines.launch

@Composable
fun BatchAddScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    hooks: DevHooks? = null,
) {
    // The model is store.batch, so rows and defaults outlive this composable; leaving and
    // reopening the screen shows the same batch.
    val store = LocalStore.current
    val host = LocalHost.current
    val model = store.batch
    val scope = rememberCoroutineScope()

    // System back always goes to onBack, the same as the toolbar arrow, and nothing asks for
    // confirmation first.
    BackHandler(true, onBack = onBack)

    // A non-null id opens the row dialog for that row, and a non-null paste opens the paste dialog
    // with that parse as its starting point.
    var selectedRowId by remember { mutableStateOf<String?>(null) }
    var pasted by remember { mutableStateOf<BatchPaste?>(null) }
    var showExitConfirm by remember { mutableStateOf(false) }
    var showDiscardConfirm by remember { mutableStateOf(false) }

    // Dev hook: open the paste dialog with a scripted paste (escaped tabs and newlines).
    LaunchedEffect(Unit) {
        // With no hooks, or no value under that key, nothing is opened.
        hooks?.let {
            it.value("CCTV_BATCH_PASTE")?.let { raw ->
                pasted = BatchPaste(raw.replace("\\t", "\t").replace("\\n", "\n"))
            }
        }
    }

    // Both values are recomputed on every recomposition; issuesById maps a row id to its issue,
    // and ready lists the rows that the add button counts and that a test covers.
    val issuesById = model.issues(store)
    val ready = model.ready(store)

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // The add action's label shows how many rows are ready, and the button stays disabled
        // while a test is running.
        TopAppBar(
            title = { Text(S.batchAddTitle) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Text(
                        "<",
                        fontSize = 22.sp,
                        color = LocalAccent.current,
                    )
                }
            },
            actions = {
                TextButton(
                    onClick = {
                        model.addAll(store)
                        // Close only when no row with content is left.
                        if (model.rows.all { it.isBlank }) onDone()
                    },
                    enabled = ready.isNotEmpty() && !model.testing,
                ) {
                    Text(
                        S.batchAddCount(ready.size),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
            colors = barColors(),
        )

        // wrapContentWidth is applied before widthIn, so on wide screens the content is capped at
        // 640dp and centred rather than stretched.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = 640.dp)
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Defaults(model, store)
            // When the model reports a refused row, its banner replaces the usual note under the
            // rows.
            val refused = model.refusedRow
            Section(
                title = S.batchRows,
                footer = refused?.let { S.batchRefusedBanner(it) } ?: S.batchNote,
            ) {
                // Rows are shown numbered from 1, with a divider only between rows; a missing
                // issue or check entry becomes null, so RowLine shows no line for it.
                model.rows.forEachIndexed { index, row ->
                    if (index > 0) Divider()
                    RowLine(
                        number = index + 1,
                        row = row,
                        model = model,
                        issue = issuesById[row.id],
                        check = model.checks[row.id],
                        onEdit = { selectedRowId = row.id },
                    )
                }
            }
            // Action buttons for the whole batch, placed below the rows.
            Section(footer = S.batchCheckNote) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(
                        "TYPE · HOST · USER · PASSWORD",
                        fontSize = 12.sp,
                        color = Color.White30,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                    // Testing needs at least one ready row and no test already running.
                    TextButton(
                        onClick = {
                            scope.launch {
                                testBatchAdd(model, store)
                                // This runs only after testBatchAdd has returned inside the same
                                // coroutine, so the first issue is found from the finished checks.
                                // onFixed opens that row's dialog by selecting its id.
                                dispatchGoToFirstIssue(model, store, onFixed = { selectedRowId = it })
                            }
                        },
                        enabled = !model.testing && ready.isNotEmpty(),
                    ) {
                        Text(S.batchTestNow, fontSize = 16.sp)
                    }
                    // A null clipboard becomes an empty paste, so the dialog still opens.
                    TextButton(
                        onClick = {
                            pasted = BatchPaste(host.clipboardText() ?: "")
                        },
                    ) {
                        Text(S.batchPasteImport, fontSize = 16.sp)
                    }
                    // addRowAfter returns the new row, and selecting its id opens the edit dialog
                    // for it straight away.
                    TextButton(onClick = { selectedRowId = model.addRowAfter().id }) {
                        Text(S.batchAddRow, fontSize = 16.sp)
                    }
                    // Clearing is only offered when some row has content, and it opens a
                    // confirmation instead of clearing at once.
                    TextButton(onClick = { showDiscardConfirm = true }, enabled = model.rows.any { !it.isBlank }) {
                        Text(S.batchClear, fontSize = 16.sp)
                    }
                }
            }
        }
    }

    // If the selected id no longer matches any row, for example after the row was removed, the
    // selection is reset and no dialog is shown.
    selectedRowId?.let { rid ->
        model.rows.firstOrNull { it.id == rid }?.let { row ->
            RowDialog(row = row, model = model, onDismiss = { selectedRowId = null })
        } ?: run { selectedRowId = null }
    }
    // PasteDialog copies this value into its own state once, so a later change to pasted while the
    // dialog stays open does not reset it.
    pasted?.let { paste ->
        PasteDialog(paste, model, onClose = { pasted = null })
    }
    // This message has a single button, and it only closes the message.
    if (showExitConfirm) {
        AlertDialog(
            onDismissRequest = { showExitConfirm = false },
            confirmButton = {
                TextButton(onClick = { showExitConfirm = false }) { Text("OK") }
            },
            text = { Text(S.batchExitMessage) },
        )
    }
    // Only the confirm button clears the model; cancel and tapping outside just hide the dialog.
    if (showDiscardConfirm) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.clear()
                        showDiscardConfirm = false
                    },
                ) { Text(S.batchDiscardAll) }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardConfirm = false }) { Text("Cancel") }
            },
            title = { Text(S.batchDiscardTitle) },
        )
    }
}

/** After a test, opens the first ready row that didn't answer or was refused, so it can be fixed. */
private fun dispatchGoToFirstIssue(model: BatchAddModel, store: DeviceStore, onFixed: (String) -> Unit) {
    // Rows are searched in ready order, and rows whose check is Answers, Skipped or Running, or
    // that have none, are passed over. For example, ready rows A (Answers), B (NoAnswer) and C
    // (Refused) open B. If no row matches, onFixed is not called.
    model.ready(store)
        .firstOrNull { model.checks[it.id] == BatchCheck.NoAnswer || model.checks[it.id] == BatchCheck.Refused }
        ?.let { onFixed(it.id) }
}

/** Edits one row; empty fields take the defaults. */
@Composable
private fun RowDialog(row: BatchRow, model: BatchAddModel, onDismiss: () -> Unit) {
    val defaults = model.defaults
    // Each field state is keyed on the row id, so opening another row starts from that row's
    // values while recompositions keep unsaved edits. A null port, user or password is shown as an
    // empty field.
    val name = remember(row.id) { mutableStateOf(row.name) }
    val host = remember(row.id) { mutableStateOf(row.host) }
    val port = remember(row.id) { mutableStateOf(row.access?.port?.toString().orEmpty()) }
    val user = remember(row.id) { mutableStateOf(row.user.orEmpty()) }
    val password = remember(row.id) { mutableStateOf(row.password.orEmpty()) }
    // A null type means the row follows the default type.
    val type = remember(row.id) { mutableStateOf(row.type) }
    // Scheme comes from the row's effective type; only the port is editable.
    val access = (type.value ?: defaults.type).usualAccess
    // Save writes the edits, while the dismiss button removes the row; tapping outside closes the
    // dialog and drops the edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(S.editRow) },
        text = { RowDialogBody(name, host, port, user, password, defaults, access, type) },
        confirmButton = { rowSaveButton(row, model, name, host, access, user, type, password, port, onDismiss) },
        dismissButton = { rowRemoveButton(row, model, onDismiss) },
    )
}

/**
 * The row rebuilt from the dialog's fields. Empty user and password become null so that the
 * defaults apply; a port outside 1…65535 leaves the row on its type's usual access.
 */
internal fun built(
    editing: BatchRow,
    name: MutableState<String>,
    access: BatchAccess,
    host: MutableState<String>,
    user: MutableState<String>,
    type: MutableState<BatchType?>,
    password: MutableState<String>,
    port: MutableState<String>,
): BatchRow = editing.copy(
    type = type.value,
    name = name.value,
    host = host.value,
    access = port.value.toIntOrNull()?.takeIf { it in 1..65535 }?.let { BatchAccess(access.scheme, it) },
    user = user.value.ifEmpty { null },
    password = password.value.ifEmpty { null },
)

/**
 * The button is disabled when there are no data rows. On confirm it applies the current column
 * mapping to the current paste, parses rows for the chosen vendor, passes them to the model and
 * closes.
 */
@Composable
internal fun pasteDialogConfirm(
    count: Int,
    model: BatchAddModel,
    onClose: () -> Unit,
    paste: MutableState<BatchPaste>,
    mapping: MutableState<List<BatchColumn>>,
) {
    TextButton(
        enabled = count > 0,
        onClick = {
            // Use the default type's vendor when batch types support it, else ONVIF.
            val vendor = model.defaults.type.vendor
                .takeIf { it in BatchType.vendors }
                ?: Vendor.Onvif
            model.paste(paste.value.withColumns(mapping.value).rows(vendor))
            onClose()
        },
    ) { Text(S.pasteRows(count)) }
}

/**
 * Closes the dialog without writing anything to the model.
 */
@Composable
internal fun pasteDialogDismiss(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text(S.cancel) }
}

/**
 * These helpers read or replace the dialog's states; a read made during composition subscribes the
 * caller to later changes, just as reading .value directly does.
 */
internal fun pasteOf(state: MutableState<BatchPaste>): BatchPaste = state.value

internal fun setPaste(state: MutableState<BatchPaste>, paste: BatchPaste) {
    state.value = paste
}

internal fun columnsOf(state: MutableState<List<BatchColumn>>): List<BatchColumn> = state.value

internal fun setColumns(state: MutableState<List<BatchColumn>>, columns: List<BatchColumn>) {
    state.value = columns
}

/**
 * Wraps the defaults editor in a section with its own title and note.
 */
@Composable
private fun Defaults(model: BatchAddModel, store: DeviceStore) {
    val defaults = model.defaults
    Section(S.batchDefaults, S.batchDefaultsNote) {
        defaultsContent(defaults, model, store)
    }
}

// MARK: - Row line

@Composable
private fun RowLine(
    number: Int,
    row: BatchRow,
    model: BatchAddModel,
    issue: BatchIssue?,
    check: BatchCheck?,
    onEdit: () -> Unit,
) {
    // The row is resolved against the defaults, so fields the row leaves empty show the values
    // that will actually be used.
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
        // A blocking issue shows the box unchecked and disabled without changing row.included, so
        // once the issue is gone the row's own choice shows again. Blank rows cannot be toggled
        // either.
        val checked = row.included && (issue == null || !issue.blocks)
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
            // A blank row shows only its number; otherwise the title is the resolved host, or the
            // no-address text when that host is empty.
            val title = if (isBlank) S.rowNumber(number) else {
                if (effective.host.isEmpty()) S.batchNoAddress else effective.host
            }
            Text(title, color = if (!isBlank && checked) Color.White else Theme.textSecondary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

            if (!isBlank) {
                // The type is listed only when the row sets its own type, while the port is always
                // listed. For example, a name of Gate, its own type and port 554 give "Gate ·
                // <type title> · :554".
                val typePart = if (row.type != null) BatchAddModel.typeTitle(effective.type) else null
                val parts = listOfNotNull(
                    effective.name.ifEmpty { null },
                    typePart,
                    ":${effective.access.port}",
                )
                Text(parts.joinToString(" · "), color = Theme.textSecondary, fontSize = 13.sp)
            }
            // The flag picks the colour, with errors in the offline colour and warnings in the
            // secondary colour.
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
    BatchIssue.NoAddress -> S.batchNoAddress to true
    BatchIssue.BadAddress -> S.batchBadAddress to true
    is BatchIssue.SameAs -> S.batchSameAs(issue.row) to true
    is BatchIssue.InRegistry -> S.batchInRegistry(issue.name) to true
    is BatchIssue.OutsideNetwork -> S.batchOutside(issue.network) to false
}

/** Control-check result line. */
@Composable
private fun checkLine(check: BatchCheck?) {
    // With no check result nothing is drawn. Running shows a small spinner, a successful answer
    // shows its label in green, and NoAnswer and Refused share the error style.
    when (check) {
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

/**
 * Shared style for failed checks: an outlined error icon and text, both in the offline colour.
 */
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

// Body of the batch defaults section: the batch type, user, password, site and live-view rows.
@Composable
internal fun ColumnScope.defaultsContent(
    defaults: BatchDefaults,
    model: BatchAddModel,
    store: DeviceStore,
) {
    // Тип батча.
    val onTypeSelected = remember(model, defaults) {
        { type: BatchType, close: () -> Unit ->
            model.changeDefaults(defaults.copy(type = type))
            // The menu is closed only after the new defaults are stored.
            close()
        }
    }
    // The menu lists every batch type and marks the current default type with a check.
    ChoiceRow(
        label = S.batchType,
        value = BatchAddModel.typeTitle(defaults.type),
    ) { close ->
        BatchType.all.forEach { candidate ->
            DropdownMenuItem(
                text = { Text(BatchAddModel.typeTitle(candidate)) },
                onClick = { onTypeSelected(candidate, close) },
                trailingIcon = {
                    if (candidate == defaults.type) Icon(Icons.Filled.Check, contentDescription = null)
                },
            )
        }
    }

    Divider()

    // Логин/пароль общие.
    val onUserChanged = remember(model, defaults) {
        { value: String -> model.changeDefaults(defaults.copy(user = value)) }
    }
    // Each change copies the current defaults with one field replaced. The callbacks are
    // remembered per model and defaults value, so they are rebuilt whenever the defaults change
    // and never copy an outdated value.
    FieldRow(
        label = S.userName,
        value = defaults.user,
        onChange = onUserChanged,
        placeholder = "admin",
        keyboard = KeyboardType.Ascii,
    )

    Divider()

    val onPasswordChanged = remember(model, defaults) {
        { value: String -> model.changeDefaults(defaults.copy(password = value)) }
    }
    // The secret flag is passed to FieldRow for the password field.
    FieldRow(
        label = S.password,
        value = defaults.password,
        onChange = onPasswordChanged,
        placeholder = "",
        keyboard = KeyboardType.Password,
        secret = true,
    )

    // «Секция» — только когда площадки вообще заведены.
    if (store.sites.isNotEmpty()) {
        // The first menu item clears the site, and each site item stores its id; a site id the
        // store cannot find is shown as no site.
        Divider()
        val onNoSiteSelected = remember(model, defaults) {
            { close: () -> Unit ->
                model.changeDefaults(defaults.copy(site = null))
                close()
            }
        }
        val onSiteSelected = remember(model, defaults) {
            { site: DeviceSite, close: () -> Unit ->
                model.changeDefaults(defaults.copy(site = site.id))
                close()
            }
        }
        ChoiceRow(
            label = S.siteLabel,
            value = store.site(defaults.site)?.name ?: S.noSite,
        ) { close ->
            DropdownMenuItem(
                text = { Text(S.noSite) },
                onClick = { onNoSiteSelected(close) },
            )
            // Only the site whose id equals the default site gets a check.
            store.sites.forEach { site ->
                DropdownMenuItem(
                    text = { Text(site.name) },
                    onClick = { onSiteSelected(site, close) },
                    trailingIcon = {
                        if (site.id == defaults.site) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                )
            }
        }
    }

    // Показ в «Камерах» — не для оборудования.
    if (!defaults.type.isEquipment) {
        // The switch is hidden for equipment types, but the inLive value stays in the defaults.
        Divider()
        FormRow {
            Text(
                S.showInCameras,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 16.sp,
            )
            val onInLiveChanged = remember(model, defaults) {
                { checked: Boolean -> model.changeDefaults(defaults.copy(inLive = checked)) }
            }
            Switch(checked = defaults.inLive, onCheckedChange = onInLiveChanged)
        }
    }
}

// Body of the batch row dialog: a scrollable column of text fields for host,
// address, port, user and password, followed by the batch type choice row.
// Empty port, user and password fields fall back to the shown defaults.
@Composable
internal fun RowDialogBody(
    hostState: MutableState<String>,
    addressState: MutableState<String>,
    portState: MutableState<String>,
    userState: MutableState<String>,
    passwordState: MutableState<String>,
    defaults: BatchDefaults,
    access: BatchAccess,
    typeState: MutableState<BatchType?>,
) {
    // The column scrolls, so all fields stay reachable inside the dialog when the keyboard takes
    // space.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // RowDialog passes the row's name state in as hostState, which is why this field carries
        // the name label.
        OutlinedTextField(
            value = hostState.value,
            onValueChange = { hostState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.name) },
            singleLine = true,
        )

        // Whitespace is removed as it is typed, so "cam 1" becomes "cam1".
        OutlinedTextField(
            value = addressState.value,
            onValueChange = { addressState.value = it.filterNot(Char::isWhitespace) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.address) },
            placeholder = { Text(S.address) },
            singleLine = true,
        )

        // Only digits are kept, up to five, so "80a80" becomes "8080" and "123456" becomes
        // "12345". A value above 65535 can still be typed here, and built then leaves the row on
        // its type's usual access. The placeholder shows the port of the row's effective type.
        OutlinedTextField(
            value = portState.value,
            onValueChange = {
                portState.value = it.filter(Char::isDigit).take(5)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.port) },
            placeholder = { Text(access.port.toString()) },
            singleLine = true,
        )

        // The placeholder shows the default user that an empty field falls back to.
        OutlinedTextField(
            value = userState.value,
            onValueChange = { userState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.user) },
            placeholder = { Text(defaults.user) },
            singleLine = true,
        )

        // The placeholder only hints that a default password exists, without showing it. Masking
        // applies only when the field has text, so the placeholder itself is not masked.
        OutlinedTextField(
            value = passwordState.value,
            onValueChange = { passwordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(S.password) },
            placeholder = { Text(if (defaults.password.isEmpty()) "" else "••••••") },
            visualTransformation = if (passwordState.value.isEmpty()) VisualTransformation.None else PasswordVisualTransformation(),
            singleLine = true,
        )

        // A null type is shown as following the default, and the default type's title is named in
        // the text.
        ChoiceRow(
            label = S.batchType,
            value = if (typeState.value == null) S.batchAsDefault(BatchAddModel.typeTitle(defaults.type)) else BatchAddModel.typeTitle(typeState.value!!),
        ) { close ->
            typeMenu(defaults, typeState, portState, close)
        }
    }
}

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
 * Button content kept as shared top-level lambdas and reused on every composition.
 */
private val addButtonLabel: @Composable RowScope.() -> Unit = { Text(S.batchAdd) }

private val removeButtonLabel: @Composable RowScope.() -> Unit = { Text(S.batchRemove) }

/**
 * Rebuilds the row from the dialog's states with built, stores it through model.update, then
 * closes the dialog.
 */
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
    TextButton(
        onClick = {
            model.update(built(editing, name, access, host, user, type, password, port))
            onClose()
        },
        content = addButtonLabel,
    )
}

/**
 * Removes the row by id and closes; the screen's lookup then finds no row for the selected id and
 * clears the selection.
 */
@Composable
internal fun rowRemoveButton(
    editing: BatchRow,
    model: BatchAddModel,
    onClose: () -> Unit,
) {
    TextButton(
        onClick = {
            model.remove(editing.id)
            onClose()
        },
        content = removeButtonLabel,
    )
}

/**
 * The paste and the mapping are remembered without keys, so they last as long as the dialog is
 * open. The count is read from the current paste, so it follows the header switch.
 */
@Composable
internal fun PasteDialog(first: BatchPaste, model: BatchAddModel, onClose: () -> Unit) {
    val paste = remember { mutableStateOf(first) }
    val mapping = remember { mutableStateOf(first.columns) }
    val count = paste.value.dataRows.size

    AlertDialog(
        onDismissRequest = onClose,
        title = pasteDialogTitle,
        text = { pasteDialogContent(count, paste, mapping) },
        confirmButton = { pasteDialogConfirm(count, model, onClose, paste, mapping) },
        dismissButton = { pasteDialogDismiss(onClose) },
    )
}

/**
 * Dialog title, kept as a shared top-level lambda.
 */
private val pasteDialogTitle: @Composable () -> Unit = { Text(S.batchPasteImportedTitle) }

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
        // The column count is taken from the first row of cells, or 0 when there are none.
        val columnCount = pasteOf(pasteState).cells
            .firstOrNull()?.size ?: 0
        Text(
            S.pasteSummary(count, columnCount),
            fontSize = 14.sp, color = Theme.textSecondary,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(S.firstRowHeaders, modifier = Modifier.weight(1f), fontSize = 15.sp)
            // Switching the header flag reparses the paste and then resets the mapping to the new
            // paste's columns, which drops any picks made by hand.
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
            // The preview uses the header name when a header row is used, else the first data
            // value in that column; when neither exists or it is empty, a dash is shown.
            val preview = header.ifEmpty { "—" }
            // A pick replaces only this index in a copy of the mapping, so the other columns keep
            // their choices.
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
