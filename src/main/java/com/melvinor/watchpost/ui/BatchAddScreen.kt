package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.BatchPaste
import kotlinx.coroutines.launch

@Composable
fun BatchAddScreen(
    onBack: () -> Unit,
    onDone: () -> Unit,
    hooks: DevHooks? = null,
) {
    val store = LocalStore.current
    val p = LocalHost.current
    val model = store.batch
    val scope = rememberCoroutineScope()

    // System back does the same as the toolbar back button.
    BackHandler(onBack = onBack)

    var selectedRowId by remember { mutableStateOf<String?>(null) }
    var pasted by remember { mutableStateOf<BatchPaste?>(null) }
    var showExitConfirm by remember { mutableStateOf(false) }
    var showDiscardConfirm by remember { mutableStateOf(false) }

    // Dev hook: open the paste dialog with a scripted paste (escaped tabs and newlines).
    LaunchedEffect(Unit) {
        hooks?.let {
            it.value("CCTV_BATCH_PASTE")?.let { raw ->
                pasted = BatchPaste(raw.replace("\\t", "\t").replace("\\n", "\n"))
            }
        }
    }

    // Both are recomputed on every recomposition from the current rows and store, so they always
    // match the list below.
    val issuesById = model.issues(store)
    val ready = model.ready(store)

    // imePadding keeps the scrolling content above the soft keyboard while a field is being
    // edited.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Adding is offered only when at least one row is ready and no test is running. The label
        // shows how many ready rows will be added.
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
                        if (model.rows.all { it.isBlank() }) onDone()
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

        // wrapContentWidth comes before widthIn so the column, capped at 640dp, is centred on wide
        // screens instead of sticking to the left.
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
            // A refused row replaces the usual note with a banner naming it.
            val refused = model.refusedRow
            Section(
                title = S.batchRows,
                footer = refused?.let { S.batchRefusedBanner(it) } ?: S.batchNote,
            ) {
                // Rows are numbered from 1 for display. Dividers go only between rows, never above
                // the first.
                model.rows.forEachIndexed { index, row ->
                    if (index > 0) Divider()
                    RowLine(
                        index = index + 1,
                        row = row,
                        model = model,
                        issue = issuesById[row.id],
                        check = model.checks[row.id],
                        onClick = { selectedRowId = row.id },
                    )
                }
            }
            Section(footer = S.batchCheckNote) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(
                        "TYPE · HOST · USER · PASSWORD",
                        fontSize = 12.sp,
                        color = Color.White30,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                    // This stays disabled while a test is running, so runs cannot overlap, and
                    // also when no row is testable.
                    TextButton(
                        onClick = {
                            scope.launch {
                                dispatchBatch(p, model, store)
                                // This runs only after dispatchBatch has returned inside the same
                                // coroutine, so the first issue is found from the finished checks.
                                // onFixed opens that row's dialog by selecting its id.
                                dispatchGoToFirstIssue(p, model, store, onFixed = { selectedRowId = it })
                            }
                        },
                        enabled = !model.testing && model.rows.any { it.isTestable },
                    ) {
                        Text(S.batchTestNow, fontSize = 16.sp)
                    }
                    // A missing clipboard text becomes an empty paste, so the dialog still opens.
                    TextButton(
                        onClick = {
                            pasted = BatchPaste(p.pastedText() ?: "")
                        },
                    ) {
                        Text(S.batchPasteImport, fontSize = 16.sp)
                    }
                }
            }
        }
    }

    // The selected row can disappear from model.rows, for example after a paste or an add. The
    // dialog then is not shown and the selection is cleared, so a stale id never reopens a dialog
    // later.
    selectedRowId?.let { rid ->
        model.rows.firstOrNull { it.id == rid }?.let { row ->
            RowDialog(row = row, model = model, onDismiss = { selectedRowId = null })
        } ?: run { selectedRowId = null }
    }
    pasted?.let { p2 ->
        PasteDialog(paste = p2, model = model, onDismiss = { pasted = null })
    }
    if (showExitConfirm) {
        AlertDialog(
            onDismissRequest = { showExitConfirm = false },
            confirmButton = {
                TextButton(onClick = { showExitConfirm = false }) { Text("OK") }
            },
            text = { Text(S.batchExitMessage) },
        )
    }
    if (showDiscardConfirm) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.discardAll()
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

@Composable
private fun Defaults(model: BatchAddModel, store: DeviceStore) {
    val input = model.inputActive
    val dirty = model.isDirty()
    val n = model.rows.size

    // While a default is being edited, the section is titled after that field. Otherwise it shows
    // the row count.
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
            DeviceFieldInputEditor(
                field = model.inputField,
                model = model,
                store = store,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // Leaving input mode brings back the TYPE, USER and PASSWORD summary lines.
            TextButton(
                onClick = { model.inputActive = false },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
            ) {
                Text(S.batchInputDone)
            }
        } else {
            // remember(model) keeps one lambda per model, so DeviceDetailLine gets the same
            // onClick on every recomposition.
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
            val onClick3: () -> Unit = remember(model) { { model.openInput(BatchField.PASS) } }
            // The password is never shown. Any non-empty value displays the same fixed mask, so
            // its length is not revealed.
            DeviceDetailLine(
                label = "PASSWORD",
                value = if (model.defaults.password.isEmpty()) S.detailNotSet else "••••••••",
                onClick = onClick3,
            )
            Divider()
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
