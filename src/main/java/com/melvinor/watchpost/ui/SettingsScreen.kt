/*
 * Shows one device's settings and routes between a spinner, a connection-failure notice and the
 * settings content according to `model.connection`. Three pieces of local state pick what is on
 * screen: `opened` (a block), `section`, and `reviewing` (the changes sheet). Edits made in
 * `FieldEditor` are staged through `model.set`. The bar at the bottom counts them from
 * `model.edits` and opens `ChangesSheet`, which hands them to `applyChanges`. `model.start` runs
 * when the model enters the screen, and `model.stop` runs through `store.background` when it
 * leaves.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.DeviceTimeZone
import com.melvinor.watchpost.core.JSONPathComponent
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.SettingsDialect
import com.melvinor.watchpost.core.XiongmaiBlock
import com.melvinor.watchpost.core.XiongmaiField
import com.melvinor.watchpost.core.lastKey
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * One device's settings: the sections its dialect offers (or, for dialects without
 * sections, the raw block list), a block's fields, the changes not yet written, and
 * the sheet that writes them — the model backs every block up before it writes it.
 */
@Composable
fun SettingsScreen(id: String, onBack: () -> Unit, hooks: DevHooks? = null) {
    val store = LocalStore.current
    // Keyed on `id`, so a different device gets a new model, and edits staged in the old model are
    // no longer shown.
    val model = remember(id) { SettingsModel(id, store) }
    val scope = rememberCoroutineScope()
    // While this is null, the screen shows the section list, or the block list for dialects
    // without sections.
    var section by remember { mutableStateOf<SettingsSection?>(null) }
    // A non-null block takes priority over `section`, both in the routing below and in the title.
    var opened by remember { mutableStateOf<XiongmaiBlock?>(null) }
    var reviewing by remember { mutableStateOf(false) }

    // Keyed on the model, so this runs once per model; the retry action on the failure notice
    // calls `start` again by hand.
    LaunchedEffect(model) { model.start() }
    // Leaving the screen ends an ONVIF session; DVRIP and ISAPI sessions stay cached in the store.
    DisposableEffect(model) { onDispose { store.background { model.stop() } } }

    // Back steps out of a block, then out of a section, then closes the screen.
    val back = {
        when {
            // Closing a block keeps `section`, so back returns to the section the block was opened
            // from.
            opened != null -> opened = null
            section != null -> section = null
            else -> onBack()
        }
    }
    // Passing true keeps the handler on at every level, so system back follows the same steps as
    // the arrow in the top bar.
    BackHandler(true, back)

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // The title falls through in order: the open block's title, the section title, the device
        // name, then the generic settings label.
        TopAppBar(
            title = {
                Text(
                    opened?.let { S.blockTitle(it.title) } ?: section?.title ?: store.device(id)?.name ?: S.settings,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            navigationIcon = { IconButton(onClick = back, content = ComposableSingletonsSettingsScreen.getBackIcon()) },
            actions = {
                if (model.connection == SettingsModel.Connection.Ready) {
                    // Reads again what is on screen: the open block, or every block already read.
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The reload only covers blocks whose state is non-null, meaning
                                // blocks already requested. Blocks never opened stay unread, and
                                // the reload runs in catalogue order within one coroutine.
                                opened?.let { loadBlockActions(model, it) }
                                    ?: model.catalog.filter { model.state(it.name) != null }.forEach { loadBlockActions(model, it) }
                            }
                        },
                        content = ComposableSingletonsSettingsScreen.getReloadFromDeviceIcon(),
                    )
                }
            },
            colors = barColors(),
        )
        // The weight gives the content only the space left over, so the moved-to row and the
        // changes bar below it stay on screen.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Binding the connection to a local value lets the `Failed` branch smart-cast and read
            // `message`.
            when (val connection = model.connection) {
                SettingsModel.Connection.Connecting -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                is SettingsModel.Connection.Failed -> Notice(
                    title = S.cantConnect,
                    body = connection.message,
                    actionLabel = S.tryAgain,
                    onAction = { scope.launch { model.start() } },
                )
                SettingsModel.Connection.Ready -> {
                    val sections = SettingsSection.offered(model.dialect)
                    // A delegated `var` cannot be smart-cast, so the local copy is what lets
                    // `BlockDetail` receive a non-null block.
                    val block = opened
                    // Branch order matters: an open block wins over any section, and the named
                    // sections win over the list fallbacks.
                    when {
                        block != null -> BlockDetail(model, block)
                        // Info is always read-only, even for blocks the dialect marks as writable.
                        section == SettingsSection.Info -> BlocksSection(model, SettingsSection.Info, editable = false)
                        section == SettingsSection.Time -> TimeSection(model)
                        section == SettingsSection.Maintenance -> MaintenanceSection(model)
                        section == SettingsSection.Users -> UsersSection(model, hooks)
                        // Dialects without sections show the raw block list straight away.
                        section == SettingsSection.Advanced || sections.isEmpty() -> BlockList(model) { opened = it }
                        else -> SectionList(sections) { section = it }
                    }
                }
            }
        }
        // A write moved the device to another address: offer to follow it there.
        model.movedTo?.let { target ->
            FormRow {
                Text(
                    S.answersAt("${target.host}:${target.port}"),
                    modifier = Modifier.weight(1f),
                    color = Theme.warning,
                    fontSize = 14.sp,
                )
                // Following the new address is left to `model.follow`, launched in the screen's
                // scope.
                TextButton(onClick = { scope.launch { model.follow() } }, content = ComposableSingletonsSettingsScreen.getOkText())
            }
        }
        // The bar appears only while the model holds at least one staged edit.
        if (model.edits.isNotEmpty()) {
            FormRow(Modifier.background(Theme.row)) {
                // `edits` is keyed by block name, as `ChangesSheet` maps its keys through
                // `model.block`. So three changed fields in one block count as 1 here, while the
                // sheet's note counts 3.
                Text(S.changesCount(model.edits.size), modifier = Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
                // The keys are copied to a list first, so the loop does not walk the live map
                // while `revert` may change it.
                TextButton(
                    onClick = { model.edits.keys.toList().forEach(model::revert) },
                    content = ComposableSingletonsSettingsScreen.getDiscardText(),
                )
                // This only opens the review; nothing is written until the sheet's write button is
                // pressed.
                TextButton(onClick = { reviewing = true }, content = ComposableSingletonsSettingsScreen.getApplyEllipsisText())
            }
        }
    }
    // The sheet sits outside the Column, so it appears as a modal over the whole screen rather
    // than inside the layout.
    if (reviewing) ChangesSheet(model) { reviewing = false }
}

/** The sections of a dialect that has them. */
@Composable
private fun SectionList(sections: List<SettingsSection>, onOpen: (SettingsSection) -> Unit) {
    // Each section becomes one tappable row, with dividers only between rows, never before the
    // first.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Section {
            sections.forEachIndexed { index, section ->
                if (index > 0) Divider()
                FormRow(onClick = { onOpen(section) }) {
                    Text(section.title, color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}

/** Every block of the dialect's catalogue, under its group. */
@Composable
private fun BlockList(model: SettingsModel, onSelect: (XiongmaiBlock) -> Unit) {
    // `groupBy` keeps groups in the order of their first block in the catalogue, and keeps blocks
    // in catalogue order within each group.
    val groups = model.catalog.groupBy { it.group }
    LazyColumn(Modifier.fillMaxSize()) {
        for ((group, blocks) in groups) {
            // Lazy list keys must be unique across the whole list. Groups are unique from
            // `groupBy`, but block names are used as keys too, so two catalogue blocks sharing a
            // name would break the list.
            item(key = group) { FormHeader(group.title) }
            items(blocks.size, key = { blocks[it].name }) { index ->
                BlockListItem(index, blocks, model, onSelect)
            }
        }
    }
}

/** One block in the list: its title and what is known of it so far. */
@Composable
internal fun BlockRow(model: SettingsModel, block: XiongmaiBlock, onClick: () -> Unit) {
    // Precedence: a staged edit wins, then Unsupported, then a read failure, then the last write
    // outcome. Only after those does a writable block show blank and a read-only block show its
    // label; for example, a read-only block with no outcome shows the read-only text.
    val status = when {
        model.isDirty(block.name) -> S.notYetWritten
        else -> when (model.state(block.name)) {
            SettingsModel.BlockState.Unsupported -> S.notSupported
            is SettingsModel.BlockState.Failed -> S.couldntRead
            else -> model.outcomes[block.name]?.let(::outcomeText) ?: if (block.isWritable) "" else S.readOnly
        }
    }
    FormRow(onClick = onClick) {
        Text(S.blockTitle(block.title), modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
        Text(status, color = Theme.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The `when` is exhaustive over `Outcome`, so adding an outcome kind forces a text to be added
 * here.
 */
private fun outcomeText(outcome: SettingsModel.Outcome): String = when (outcome) {
    SettingsModel.Outcome.Saved -> S.savedOnDevice
    SettingsModel.Outcome.RebootRequired -> S.savedRestart
    is SettingsModel.Outcome.Differs -> S.savedDiffers(outcome.what)
    is SettingsModel.Outcome.Failed -> outcome.message
}

/** One block read from the device, with its fields. */
@Composable
private fun BlockDetail(model: SettingsModel, block: XiongmaiBlock) {
    // This scope belongs to the detail pane, so a retry launched from it is cancelled when the
    // pane leaves.
    val scope = rememberCoroutineScope()
    // Keyed on the block, so the block loads again whenever a different block is opened.
    LaunchedEffect(block) { model.load(block) }
    // A null state (not yet requested) shows the spinner, the same as Loading.
    when (val state = model.state(block.name)) {
        null, SettingsModel.BlockState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // The notice body is chosen per dialect and block name by
        // `SettingsFields.unsupportedBlock`.
        SettingsModel.BlockState.Unsupported ->
            Notice(S.notSupported, SettingsFields.unsupportedBlock(model.dialect, block.name))
        is SettingsModel.BlockState.Failed -> Notice(
            title = S.couldntRead,
            body = state.message,
            actionLabel = S.tryAgain,
            onAction = { scope.launch { loadBlockDetail(model, block) } },
        )
        is SettingsModel.BlockState.Loaded -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Fields are editable only if the block itself is writable; each field can still be
            // read-only by path.
            BlockFields(model, block, editable = block.isWritable)
        }
    }
}

/** The blocks of a section, one after another; [editable] lets writable blocks be changed. */
@Composable
private fun BlocksSection(model: SettingsModel, section: SettingsSection, editable: Boolean) {
    // `LoadBlocks` loads every block of the section once per model and section; reopening the
    // section does not read the blocks again.
    LoadBlocks(model, section)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // `mapNotNull` drops names the model cannot resolve to a block, so those never show.
        for (block in section.blocks.mapNotNull(model::block)) {
            // Blocks that are loading, failed or unsupported are skipped without a placeholder, so
            // the section can look empty until loads finish.
            if (model.state(block.name) !is SettingsModel.BlockState.Loaded) continue
            FormHeader(S.blockTitle(block.title))
            BlockFields(model, block, editable = editable && block.isWritable)
        }
    }
}

/** The clock of the device against the phone's, the sync button, and the time blocks. */
@Composable
private fun TimeSection(model: SettingsModel) {
    // `TimeSection` keeps `sync` and `offset` in remembered state that `measure` and `timeSync`
    // write.
    val scope = rememberCoroutineScope()
    // Remembered with no key, so the sync status survives recomposition but resets when the
    // section is left.
    val sync = remember { mutableStateOf<SyncState>(SyncState.Idle) }
    // How many seconds the device clock is ahead of the phone's (negative when behind), or null
    // until a reading succeeds.
    val offset = remember { mutableStateOf<Long?>(null) }
    // The zone offset comes from the `System.TimeZone` block's `timeMin`, falling back to 0 when
    // that block or key is missing.
    val timeMin = model.binding("System.TimeZone", key("timeMin"))?.int ?: 0
    // Keyed on `timeMin` too, so a staged zone change measures again against the new offset.
    LaunchedEffect(model, timeMin) {
        // A failed reading leaves the difference blank; syncing measures again.
        try {
            measure(model, timeMin, offset)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so leaving the section still stops the effect; every other
            // failure is swallowed.
            throw cancellation
        } catch (_: Exception) {
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        FormHeader(S.timeClockHeader)
        // `floorDiv` rounds down to whole seconds, so a negative millisecond count still lands on
        // the earlier second.
        val now = nowMillis().floorDiv(1000L)
        // The device time is derived from the phone's clock plus the measured offset, not read
        // live from the device.
        offset.value?.let { ahead ->
            InfoRow(S.timeDevice, DeviceTimeZone.string(now + ahead, timeMin))
        }
        InfoRow(S.timePhone, DeviceTimeZone.string(now, timeMin))
        InfoRow(S.timeZone, DeviceTimeZone.label(timeMin))
        offset.value?.let { ahead ->
            InfoRow(
                S.timeDifference,
                when {
                    // A gap of up to one second either way counts as in sync. For example, ahead =
                    // 75 shows ahead by "0:01:15", and ahead = -3700 shows behind by "1:01:40".
                    abs(ahead) <= 1 -> S.timeInSync
                    ahead > 0 -> S.timeAhead(clockSpan(ahead))
                    else -> S.timeBehind(clockSpan(-ahead))
                },
            )
        }
        FormRow {
            // Disabled while a sync runs, so two syncs never overlap from this button.
            TextButton(
                onClick = { scope.launch { timeSync(model, timeMin, sync, offset) } },
                enabled = sync.value != SyncState.Running,
                content = ComposableSingletonsSettingsSections.getTimeSyncText(),
            )
            when (val state = sync.value) {
                SyncState.Running -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                SyncState.Done -> Text(S.timeSet, color = Theme.online, fontSize = 13.sp)
                is SyncState.Failed -> Text(state.message, color = Theme.offline, fontSize = 13.sp, maxLines = 3)
                SyncState.Idle -> Unit
            }
        }
        // A null `deviceType` picks the camera note, and any non-null type picks the recorder
        // note.
        FormNote(if (model.deviceType == null) S.timeClockNoteCamera else S.timeClockNoteRecorder)
    }
}

/** A span of seconds as H:MM:SS. */
private fun clockSpan(seconds: Long): String =
    "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)

/** A loaded block's fields, each with its title and value; editable ones can be changed. */
@Composable
private fun BlockFields(model: SettingsModel, block: XiongmaiBlock, editable: Boolean) {
    // Nothing is drawn until the model has a value for the block.
    val value = model.value(block.name) ?: return
    // The last write outcome sits above the fields: failures in the offline colour, the others in
    // the online colour.
    model.outcomes[block.name]?.let { outcome ->
        FormNote(outcomeText(outcome), if (outcome is SettingsModel.Outcome.Failed) Theme.offline else Theme.online, true)
    }
    Section {
        // `leaves` walks objects and arrays depth-first, giving one path per scalar. For example,
        // {"A":{"B":1},"C":[true]} yields [A, B] → 1 and [C, 0] → true.
        leaves(value).forEachIndexed { index, (path, leaf) ->
            if (index > 0) Divider()
            // The whole block value is passed along, so a title can depend on sibling fields.
            val title = SettingsFields.pathTitle(model.dialect, path, block.name, value)
            // A field gets an editor only when both the caller allows editing and the dialect does
            // not mark its path read-only.
            if (editable && !SettingsFields.isReadOnly(model.dialect, path)) {
                FieldEditor(model, block.name, path, leaf, title)
            } else {
                InfoRow(title, SettingsFields.display(model.dialect, leaf, path))
            }
        }
    }
}

/** The scalar values of a block with their paths, in the block's own order. */
private fun leaves(value: JSONValue, path: List<JSONPathComponent> = emptyList()): List<Pair<List<JSONPathComponent>, JSONValue>> =
    when (value) {
        is JSONValue.Object -> value.fields.flatMap { (name, field) -> leaves(field, path + JSONPathComponent.Key(name)) }
        is JSONValue.Array -> value.items.flatMapIndexed { index, item -> leaves(item, path + JSONPathComponent.Index(index)) }
        else -> listOf(path to value)
    }

/** One changeable field: a switch, a choice, or text that is staged once it reads as a valid value. */
@Composable
private fun FieldEditor(
    model: SettingsModel,
    block: String,
    path: List<JSONPathComponent>,
    value: JSONValue,
    title: String,
) {
    // Choice menus come only from the Xiongmai field catalogue; other dialects get switches and
    // text fields.
    val xiongmai = model.dialect == SettingsDialect.Xiongmai
    // `lastKey` is null when the path ends in an array index, so array items never get a menu.
    val choices = path.lastKey?.takeIf { xiongmai }?.let { key ->
        when (value) {
            is JSONValue.Text -> FieldCatalog.choices(key)?.map { JSONValue.Text(it.value) as JSONValue to it.title }
            is JSONValue.Number -> FieldCatalog.numberChoices(key)?.map { JSONValue.Number(it.value) as JSONValue to it.title }
            else -> null
        }
    }
    when {
        // A switch stages its new value at once, with no separate confirm step.
        value is JSONValue.Bool -> FormRow(title) {
            Switch(checked = value.value, onCheckedChange = { model.set(block, path, JSONValue.Bool(it)) })
        }
        // Text and number fields whose key is in the catalogue become menus instead of free text.
        choices != null -> FormRow(title) {
            ChoiceField(SettingsFields.display(model.dialect, value, path), choices.map { it.second }) {
                // The picked index maps back to the stored value, not to the label shown.
                model.set(block, path, choices[it].first)
            }
        }
        else -> {
            // Addresses stored as hex are edited as dotted quads and written back as hex.
            val ipv4 = xiongmai && value is JSONValue.Text && XiongmaiField.kind(path, value) is XiongmaiField.Kind.IPv4
            // Dotted-quad display applies only to IPv4 fields; other values show their raw
            // `displayText`.
            val shown = if (ipv4) SettingsFields.display(model.dialect, value, path) else value.displayText
            // The typed text survives recomposition and resets to the formatted value whenever the
            // block, path or leaf value changes.
            var text by remember(block, path, value) { mutableStateOf(shown) }
            FormRow(title) {
                BasicTextField(
                    value = text,
                    onValueChange = { typed ->
                        text = typed
                        val parsed: JSONValue? = when {
                            // Input that `ipv4Hex` rejects stays in the field but is not staged,
                            // so the last valid value remains the edit.
                            ipv4 -> XiongmaiField.ipv4Hex(typed)?.let(JSONValue::Text)
                            // "12" stages 12.0, while "12a" or an empty field stages nothing. For
                            // text fields every keystroke is staged, including an empty string.
                            value is JSONValue.Number -> typed.toDoubleOrNull()?.let(JSONValue::Number)
                            else -> JSONValue.Text(typed)
                        }
                        parsed?.let { model.set(block, path, it) }
                    },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Theme.textSecondary, fontSize = 16.sp, textAlign = TextAlign.End),
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = if (value is JSONValue.Number) KeyboardType.Number else KeyboardType.Ascii,
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Theme.accent),
                )
            }
        }
    }
}

/** The review of every unsaved change before it is written; writing backs each block up first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChangesSheet(model: SettingsModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Shared with `applyChanges`, which receives this state along with `onDismiss`.
    val writing = remember { mutableStateOf(false) }
    // Block names the model cannot resolve are left out of the review.
    val blocks = model.edits.keys.mapNotNull(model::block)
    // Holds each block's list of changes, read once per composition of the sheet.
    val changes = blocks.associateWith { model.changes(it.name) }
    // The sheet counts as risky if any single change touches a path the dialect flags as risky.
    val risky = changes.any { (block, list) -> list.any { SettingsFields.isRisky(model.dialect, it.path, block.name) } }
    // Swiping or tapping outside does nothing while a write is running.
    ModalBottomSheet(
        onDismissRequest = { if (!writing.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Theme.background,
    ) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            Text(
                S.writeChangesTitle,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The count is the total of field changes across blocks; for example, 3 in one block
            // and 1 in another gives 4.
            FormNote(S.writeChangesNote(blocks.joinToString(", ") { S.blockTitle(it.title) }, changes.values.sumOf { it.size }))
            for ((block, list) in changes) {
                FormHeader(S.blockTitle(block.title))
                // The edited block value is passed to `pathTitle`, so titles that depend on
                // siblings reflect the staged values.
                val edited = model.value(block.name)
                for (change in list) {
                    // A missing old or new value shows as a dash, for example when a change adds
                    // or removes a key.
                    val shown: (JSONValue?) -> String = { it?.let { v -> SettingsFields.display(model.dialect, v, change.path) } ?: "—" }
                    InfoRow(
                        SettingsFields.pathTitle(model.dialect, change.path, block.name, edited),
                        "${shown(change.old)} → ${shown(change.new)}",
                    )
                }
            }
            // The warning appears once, below every change, not beside each risky field.
            if (risky) FormNote(S.riskyNote, Theme.warning, true)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (writing.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                TextButton(
                    onClick = onDismiss,
                    enabled = !writing.value,
                    content = ComposableSingletonsSettingsScreen.getCancelText(),
                )
                // `writing` is set before the launch, so both buttons disable in the same frame
                // the tap lands.
                TextButton(
                    onClick = {
                        writing.value = true
                        scope.launch { applyChanges(blocks, model, onDismiss, writing) }
                    },
                    enabled = !writing.value,
                ) { Text(S.write) }
            }
        }
    }
}
