/*
 * Builds the screens that move the device registry in and out: export to a sealed file or to QR
 * codes, and import from a picked file, an exchange code or an inbox package. The export screen
 * keeps every choice in remembered state, measures the QR payload again whenever a choice changes,
 * and hands the state holders to `exportAndSave` in a coroutine; a code to show replaces the page
 * until it is closed. The import screen gets the data, has `openImport` open it with the password
 * into `export`, and then shows `ImportChoices`, which plans the import from the per-device
 * actions and options on every composition and passes the result back to be applied.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.ExchangeError
import com.melvinor.watchpost.core.ExchangeFile
import com.melvinor.watchpost.core.ExchangeQR
import com.melvinor.watchpost.core.ExchangeSnapshot
import com.melvinor.watchpost.core.ExportPick
import com.melvinor.watchpost.core.ImportAction
import com.melvinor.watchpost.core.ImportMatch
import com.melvinor.watchpost.core.ImportOptions
import com.melvinor.watchpost.core.ImportResult
import com.melvinor.watchpost.core.RegistryExport
import com.melvinor.watchpost.core.RegistryImport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** What went wrong opening an export file or an exchange code, in the reader's words. */
val ExchangeError.text: String
    get() = when (this) {
        is ExchangeError.NotAnExport -> S.notAnExportFile
        is ExchangeError.WrongPassword -> S.wrongFilePassword
        is ExchangeError.NewerVersion -> S.fileFromNewerVersion
        is ExchangeError.Damaged -> S.fileUnreadable
    }

/** The local date and time for the name of an export file; it sorts as text in time order. */
fun fileStamp(): String = SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date())

/** A switch row with its note under it. */
@Composable
private fun OptionRow(title: String, note: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Only the switch reacts to taps; the row itself is not clickable.
    FormRow {
        Column(Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = Color.White, fontSize = 16.sp)
            note?.let { Text(it, color = Theme.textSecondary, fontSize = 13.sp, lineHeight = 17.sp) }
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Export of the registry: the devices (the whole registry or a choice), what goes with them, the
 * password, and where — a sealed `.watchpost` file saved through the host, or QR codes on screen.
 */
@Composable
fun ExportScreen(onClose: () -> Unit, hooks: DevHooks? = null) {
    // The host supplies the device name used when measuring the code.
    val store = LocalStore.current
    val host = LocalHost.current
    val scope = rememberCoroutineScope()
    // Most choices are state holders rather than delegated variables so that the holders
    // themselves can be passed to `exportAndSave`; only `repeat`, which is not passed, is a plain
    // delegated variable.
    val whole = remember { mutableStateOf(true) }
    val pick = remember { mutableStateOf(ExportPick()) }
    val passwords = remember { mutableStateOf(false) }
    val places = remember { mutableStateOf(true) }
    val layout = remember { mutableStateOf(true) }
    val withSnapshots = remember { mutableStateOf(false) }
    // The snapshot choice starts at the latest snapshot and counts only when snapshots are
    // included and the export goes to a file.
    val snapshotScope = remember { mutableStateOf(ExchangeSnapshot.Scope.Latest) }
    val toQR = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val shown = remember { mutableStateOf<QRShow?>(null) }

    // The code on screen takes the whole page; closing it comes back to the choices.
    shown.value?.let { show ->
        ExchangeQRScreen(show) { shown.value = null }
        // The return comes after all the `remember` calls, so every choice is kept while the code
        // is shown and reappears unchanged when it is closed.
        return
    }

    // Picked devices keep the registry's order, whatever order they were ticked in.
    val chosen: List<DeviceRecord> =
        if (whole.value) store.ordered else store.ordered.filter { it.id in pick.value.devices }
    val state = store.state
    // Snapshots are counted only for the chosen devices; a device with no snapshot entry adds
    // zero.
    val snapshotCount = chosen.sumOf { state.snapshots[it.id].orEmpty().size }
    val hasSnapshots = snapshotCount > 0
    // An empty password also counts as short, which keeps the export button disabled until a
    // password is entered.
    val shortPassword = password.value.length < ExchangeFile.MIN_PASSWORD_LENGTH
    val mismatch = repeat != password.value
    // Nothing to export means no chosen devices and, when picking, no picked sites either: a
    // picked site with no devices still allows an export, while a whole registry with no devices
    // does not.
    val empty = chosen.isEmpty() && (whole.value || pick.value.sites.isEmpty())

    // The size of the code is measured again whenever the choice changes while QR is chosen.
    var codeSize by remember { mutableStateOf<Int?>(null) }
    // The effect restarts when the destination, the device choice or the two content switches
    // change. It first clears the size, so the measuring text shows, and it skips measuring for
    // files or an empty choice.
    LaunchedEffect(toQR.value, whole.value, pick.value, passwords.value, places.value) {
        codeSize = null
        if (!toQR.value || empty) return@LaunchedEffect
        // A failed measurement becomes null, which leaves the row on the measuring text.
        codeSize = runCatching {
            store.codeBytes(chosen, whole.value, pick.value.sites, host.deviceName, passwords.value, places.value)
        }.getOrNull()
    }

    ExchangePage(S.exportTitle, onClose) {
        Text(S.exportText, color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp))
        Section(S.whichDevices) {
            // The whole-registry label counts every device in the store, while the pick label
            // counts only the chosen devices.
            ChoiceRow(S.whichDevices, if (whole.value) S.wholeRegistry(store.devices.size) else S.chosenFromList(chosen.size)) { dismiss ->
                DropdownMenuItem(text = { Text(S.wholeRegistry(store.devices.size)) }, onClick = { whole.value = true; dismiss() })
                DropdownMenuItem(text = { Text(S.chosenFromList(chosen.size)) }, onClick = { whole.value = false; dismiss() })
            }
            if (!whole.value) {
                // A site row toggles all of its devices together; its box is checked only when the
                // pick reports them all as picked, so a partial pick shows unchecked.
                store.groups.forEach { (site, group) ->
                    val ids = group.map { it.id }
                    Divider()
                    FormRow(Modifier.clickable { pick.value = pick.value.toggle(site?.id, ids) }) {
                        Text(site?.name ?: S.noSite, color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        Checkbox(
                            checked = pick.value.mark(site?.id, ids) == ExportPick.Mark.All,
                            onCheckedChange = { pick.value = pick.value.toggle(site?.id, ids) },
                        )
                    }
                    // Device rows are indented under their site and toggle just their own id.
                    group.forEach { device ->
                        FormRow(Modifier.clickable { pick.value = pick.value.toggle(device.id) }.padding(start = 16.dp)) {
                            Text(device.name, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            Checkbox(
                                checked = device.id in pick.value.devices,
                                onCheckedChange = { pick.value = pick.value.toggle(device.id) },
                            )
                        }
                    }
                }
            }
        }
        // The footer adds the snapshot count only when there are snapshots: for example, three
        // devices with five snapshots show both counts joined by a dot.
        Section(S.whatToInclude, S.exportDevicesCount(chosen.size) + if (hasSnapshots) " · " + S.snapshotsCount(snapshotCount) else "") {
            OptionRow(S.passwordsOfDevices, S.passwordsOfDevicesNote, passwords.value) { passwords.value = it }
            Divider()
            OptionRow(S.placesTitle, S.placesNote, places.value) { places.value = it }
            // Layout and snapshot options are hidden for QR, but their values are kept and still
            // handed to `exportAndSave`.
            if (!toQR.value) {
                Divider()
                OptionRow(S.camerasLayout, S.camerasLayoutNote, layout.value) { layout.value = it }
                if (hasSnapshots) {
                    Divider()
                    OptionRow(S.configSnapshots, S.configSnapshotsNote, withSnapshots.value) { withSnapshots.value = it }
                    if (withSnapshots.value) {
                        Divider()
                        ChoiceRow(S.snapshots, snapshotLabel(snapshotScope.value)) { dismiss ->
                            ExchangeSnapshot.Scope.entries.forEach { choice ->
                                DropdownMenuItem(text = { Text(snapshotLabel(choice)) }, onClick = { snapshotScope.value = choice; dismiss() })
                            }
                        }
                    }
                }
            }
        }
        Section(S.whereTitle, if (toQR.value) S.qrWhereNote else null) {
            ChoiceRow(S.whereTitle, if (toQR.value) S.whereQR else S.whereFile) { dismiss ->
                DropdownMenuItem(text = { Text(S.whereFile) }, onClick = { toQR.value = false; dismiss() })
                DropdownMenuItem(text = { Text(S.whereQR) }, onClick = { toQR.value = true; dismiss() })
            }
            // The size line appears only for QR with something to export, and it reads the size
            // measured by the effect above.
            if (toQR.value && !empty) {
                Divider()
                FormRow {
                    val size = codeSize
                    Text(
                        when {
                            size == null -> S.measuringCode
                            else -> when (val fit = ExchangeQR.fit(size)) {
                                ExchangeQR.Fit.Single -> S.codeSizeOne(S.bytes(size.toLong()))
                                ExchangeQR.Fit.Series -> S.codeSizeSeries(
                                    S.bytes(size.toLong()),
                                    com.melvinor.watchpost.core.ExchangeQRSeries.blockCount(size),
                                )
                                is ExchangeQR.Fit.TooLarge -> S.codeSizeTooLarge(S.bytes(size.toLong()))
                            }
                        },
                        color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
        }
        // The footer shows one message: a short password once typing has started, then a mismatch
        // once the repeat field has text, otherwise the note for the current destination.
        Section(
            if (toQR.value) S.codePassword else S.filePassword,
            when {
                password.value.isNotEmpty() && shortPassword -> S.passwordTooShort(ExchangeFile.MIN_PASSWORD_LENGTH)
                repeat.isNotEmpty() && mismatch -> S.passwordsDontMatch
                toQR.value -> S.codePasswordNote
                else -> S.filePasswordNote
            },
        ) {
            FieldRow(S.password, password.value, { password.value = it }, "", KeyboardType.Password, secret = true)
            Divider()
            FieldRow(S.repeat, repeat, { repeat = it }, "", KeyboardType.Password, secret = true)
        }
        failure.value?.let { Text(it, color = Theme.offline, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp)) }
        // `busy` is set and the old failure is cleared before the coroutine starts, so the button
        // disables at once and a second tap can't start another export.
        Button(
            onClick = {
                busy.value = true
                failure.value = null
                scope.launch {
                    // The call receives the state holders themselves rather than their values,
                    // along with the close action and the list chosen at the time of the tap.
                    exportAndSave(
                        host, store, chosen, hasSnapshots, onClose, passwords, busy, toQR, whole, pick,
                        password, places, failure, shown, layout, withSnapshots, snapshotScope,
                    )
                }
            },
            enabled = !busy.value && !empty && !shortPassword && !mismatch,
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        ) {
            // While busy, the button shows a spinner with the exporting text instead of its label.
            if (busy.value) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                Text(S.exporting, modifier = Modifier.padding(start = 8.dp))
            } else {
                Text(if (toQR.value) S.showQRCode else S.exportAction)
            }
        }
    }
}

/**
 * Each snapshot scope has its own label, used both in the row and in the menu.
 */
private fun snapshotLabel(scope: ExchangeSnapshot.Scope): String = when (scope) {
    ExchangeSnapshot.Scope.Latest -> S.snapshotLatest
    ExchangeSnapshot.Scope.Manual -> S.snapshotManual
    ExchangeSnapshot.Scope.All -> S.snapshotAll
}

/**
 * Import of an export: from a file the host lets the user pick, or from an exchange [code] (a
 * scanned QR or a `watchpost://import` link). The password opens it, then the import is chosen
 * and applied.
 */
@Composable
fun ImportScreen(onClose: () -> Unit, code: String?) {
    // The screen works in two stages: first the password form, then the import choices once
    // `export` holds the opened export.
    val store = LocalStore.current
    val host = LocalHost.current
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val export = remember { mutableStateOf<RegistryExport?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var file by remember { mutableStateOf<PickedFile?>(null) }
    // Without a code the file is asked for at once; no file picked closes the screen.
    LaunchedEffect(code) {
        if (code != null) return@LaunchedEffect
        // For files, the picker is shown as soon as the screen opens; `code` is a key, so a new
        // code restarts the effect.
        val picked = host.pickFile()
        if (picked == null) {
            onClose()
            return@LaunchedEffect
        }
        file = picked
        // A file that is not an export is still kept, so its name is shown with the error while
        // the open button stays disabled.
        if (!ExchangeFile.isExport(picked.data)) failure.value = S.notAnExportFile
    }

    // Once opened, the choices replace the password form for the rest of the screen's life.
    val opened = export.value
    ExchangePage(S.importTitle, onClose) {
        if (opened != null) {
            ImportChoices(opened, file?.name ?: S.importFromCode) { result ->
                store.applyImport(result)
                onClose()
            }
            return@ExchangePage
        }
        val source = file
        // While the picker is open, the page shows only its title bar.
        if (code == null && source == null) return@ExchangePage
        Text(
            source?.name ?: S.importFromCode,
            color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(top = 12.dp),
        )
        Section(
            if (code != null) S.codePassword else S.filePassword,
            if (code != null) S.importCodePasswordNote else S.importPasswordNote,
        ) {
            // Editing the password clears the last failure message.
            FieldRow(
                if (code != null) S.codePasswordShort else S.filePasswordShort,
                password.value, { password.value = it; failure.value = null }, "", KeyboardType.Password, secret = true,
            )
        }
        failure.value?.let { Text(it, color = Theme.offline, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp)) }
        // With a file, opening requires the file to pass the export check; with a code, a
        // non-empty password is enough.
        Button(
            onClick = {
                busy.value = true
                failure.value = null
                scope.launch { openImport(code, store, source, password, export, failure, busy) }
            },
            enabled = !busy.value && password.value.isNotEmpty() &&
                (code != null || source?.data?.let(ExchangeFile::isExport) == true),
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        ) { Text(if (busy.value) S.opening else S.open) }
    }
}

/**
 * An access package from the inbox: the export it carries is chosen and applied like a file's,
 * then the package is accepted.
 */
@Composable
fun PackageImportScreen(export: RegistryExport, title: String, accept: () -> Unit, close: () -> Unit) {
    // The order matters: the import is applied first, then the package is accepted, then the page
    // closes.
    val store = LocalStore.current
    ExchangePage(S.inboxAddedTitle, close) {
        ImportChoices(export, title) { result ->
            store.applyImport(result)
            accept()
            close()
        }
    }
}

/** What an opened export holds, the choice per device and the options, and the import button. */
@Composable
internal fun ImportChoices(export: RegistryExport, name: String, onImport: (ImportResult) -> Unit) {
    // Options are keyed on the export, so a different export starts fresh; passwords and places
    // default to on only when the export holds them.
    val store = LocalStore.current
    var options by remember(export) {
        mutableStateOf(ImportOptions(passwords = export.hasPasswords, places = export.hasPlaces))
    }
    // Actions are chosen per device id; a device with no entry uses the first action offered for
    // its match.
    var actions by remember(export) { mutableStateOf(mapOf<String, ImportAction>()) }
    val state = store.state
    // Matches are recomputed only when the export, the keep-sites option or the store's devices
    // change, while the plan is rebuilt on every composition from the current actions and options.
    val matches = remember(export, options.keepSites, store.devices) { state.matches(export, options.keepSites) }
    val result = state.plan(export, actions, options)

    Text(
        S.importHeader(name, S.licenseDay(export.created), export.origin, export.devices.size),
        color = Theme.textSecondary, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 12.dp),
    )
    Section(S.whatToImport, S.importSummary(result.added, result.updated, result.sites.size, result.sets.size)) {
        export.devices.forEachIndexed { index, device ->
            val match = matches[device.id] ?: return@forEachIndexed
            val choices = RegistryImport.actions(match)
            val action = actions[device.id] ?: choices[0]
            if (index > 0) Divider()
            // The row's menu is disabled when the match allows only one action.
            ChoiceRow(
                "${device.name} · ${matchLabel(match)}",
                actionLabel(action),
                enabled = choices.size > 1,
            ) { dismiss ->
                choices.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(actionLabel(choice)) },
                        onClick = { actions = actions + (device.id to choice); dismiss() },
                    )
                }
            }
        }
    }
    Section(S.howToAdd) {
        OptionRow(S.keepSites, S.keepSitesNote, options.keepSites) { options = options.copy(keepSites = it) }
        if (export.hasPlaces) {
            Divider()
            OptionRow(S.importPlaces, S.importPlacesNote, options.places) { options = options.copy(places = it) }
        }
        if (export.hasPasswords) {
            Divider()
            OptionRow(S.importPasswords, S.importPasswordsNote, options.passwords) { options = options.copy(passwords = it) }
        }
        if (!export.sets.isNullOrEmpty()) {
            Divider()
            OptionRow(S.importSets, S.importSetsNote, options.sets) { options = options.copy(sets = it) }
        }
        Divider()
        OptionRow(S.showInCamerasNow, S.showInCamerasNowNote, options.showInLive) { options = options.copy(showInLive = it) }
    }
    // Importing is disabled when the plan would change nothing, and the label says so.
    Button(
        onClick = { onImport(result) },
        enabled = !result.isEmpty,
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
    ) { Text(if (result.isEmpty) S.nothingToImport else S.importAction) }
}

/**
 * Each kind of match has its own label, shown after the device's name.
 */
private fun matchLabel(match: ImportMatch): String = when (match) {
    ImportMatch.New -> S.importNew
    is ImportMatch.Same -> S.alreadyThere
    is ImportMatch.Differs -> S.differs
}

/**
 * Each import action has its own label, used in the row and in its menu.
 */
private fun actionLabel(action: ImportAction): String = when (action) {
    ImportAction.Skip -> S.skip
    ImportAction.Add -> S.add
    ImportAction.Merge -> S.keepMineAddSnapshots
    ImportAction.Replace -> S.replaceWithFiles
    ImportAction.AddCopy -> S.addAsNew
}
