/*
 * Shows the app's storage settings and runs the two owner-gated actions behind them. StorageScreen
 * reads the store, host and app lock from composition locals and launches the suspend helpers in a
 * scope remembered for this composition. Showing the recovery key goes through
 * confirmShowRecoveryKey, which fills shownKey and so brings up RecoveryKeyDialog until it clears
 * the value again. Resetting takes two steps: the button only raises a dialog held in askReset,
 * and that dialog's confirm asks the owner before store.resetEverything runs.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.VaultStorage

import kotlinx.coroutines.launch

/**
 * Suspends in lock.setEnabled, so the switch calls it through scope.launch rather than inline in
 * its callback.
 */
suspend fun setLockEnabled(lock: AppLock, on: Boolean) {
    lock.setEnabled(on)
}

/**
 * shownKey changes only when confirmOwner returns true, and a refusal leaves things as they were.
 * It copies whatever store.recoveryKey holds at that moment, so a null key then keeps the dialog
 * hidden.
 */
suspend fun confirmShowRecoveryKey(host: AppHost, store: DeviceStore, shownKey: MutableState<String?>) {
    if (host.confirmOwner(S.showRecoveryKeyReason)) shownKey.value = store.recoveryKey
}

/**
 * The app's own storage: whether the registry is sealed, its recovery key, App Lock, the downloads
 * folder and the reset of the whole configuration. Nothing here talks to a device.
 */
@Composable
fun StorageScreen(
    onBack: () -> Unit,
    onExport: () -> Unit,
    onOpenFolder: () -> Unit,
    hooks: DevHooks? = null,
) {
    val store = LocalStore.current
    val host = LocalHost.current
    val lock = LocalAppLock.current
    // Jobs launched here are cancelled when the screen leaves composition, so a confirmation still
    // pending at that point never applies its result.
    val scope = rememberCoroutineScope()
    // Set only by confirmShowRecoveryKey, after the owner confirms; null hides the dialog.
    val shownKey = remember { mutableStateOf<String?>(null) }
    // Raises the reset dialog, and every button in it sets this back to false before doing
    // anything else.
    var askReset by remember { mutableStateOf(false) }
    BackHandler(true, onBack)
    // The outer column paints the whole screen black and keeps content above the navigation bar.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .navigationBarsPadding(),
    ) {
        TopAppBar(
            title = storageTitle,
            navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            colors = barColors(),
        )
        // Modifier order matters here: wrapContentWidth centres the column, then widthIn caps it
        // at 640dp, so on a wide screen the sections stay a centred strip instead of stretching.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .wrapContentWidth(Alignment.CenterHorizontally)
                .widthIn(max = 640.dp)
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            // A store without a vault keeps the registry plain, so it reads as off.
            val state = store.encryption
            // The footer, the title and the status mark below all branch on the same state, so
            // Open, Locked and anything else each get a matching trio.
            Section(
                title = S.encryption,
                footer = when (state) {
                    VaultStorage.State.Open -> S.encryptedNote
                    VaultStorage.State.Locked -> S.lockedNote
                    else -> S.plainNote
                },
            ) {
                FormRow {
                    Text(
                        when (state) {
                            VaultStorage.State.Open -> S.encryptedTitle
                            VaultStorage.State.Locked -> S.lockedTitle
                            else -> S.plainTitle
                        },
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 16.sp,
                    )
                    when (state) {
                        VaultStorage.State.Open -> onStatus()
                        VaultStorage.State.Locked -> lockedStatus()
                        else -> offStatus()
                    }
                }
            }
            // The vault gives a recovery key only while it is open.
            if (store.recoveryKey != null) {
                // The key itself is never rendered on this screen; only the dialog shows it, and
                // only after the owner confirms.
                Section(title = S.recoveryKey, footer = S.recoveryKeyNote) {
                    FormRow {
                        Text(S.recoveryKeyTitle, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
                        TextButton(
                            onClick = { scope.launch { confirmShowRecoveryKey(host, store, shownKey) } },
                            content = showButtonLabel,
                        )
                    }
                }
            }
            // The switch can only be turned on where the host can ask for the owner; turning it
            // off is always allowed.
            Section(title = S.appLock, footer = if (lock.canAsk) S.appLockNote else S.appLockNoScreenLock) {
                FormRow {
                    Text(S.appLockTitle, modifier = Modifier.weight(1f), color = Color.White, fontSize = 16.sp)
                    // checked shows lock.isEnabled rather than the tapped value. For example, with
                    // no screen lock and App Lock on, enabled is still true so it can be switched
                    // off, and once it is off the switch greys out.
                    Switch(
                        checked = lock.isEnabled,
                        onCheckedChange = { on -> scope.launch { setLockEnabled(lock, on) } },
                        enabled = lock.canAsk || lock.isEnabled,
                    )
                }
            }
            Section {
                // The whole row is the tap target, and it only calls onOpenFolder without changing
                // anything in the store.
                FormRow(modifier = Modifier.clickable(onClick = onOpenFolder)) {
                    Text(S.downloads, modifier = Modifier.weight(1f), color = Theme.accent, fontSize = 16.sp)
                }
            }
            Section(title = S.resetTitle, footer = S.resetNote) {
                FormRow {
                    // This button only raises the confirmation dialog, and it is disabled whenever
                    // store.canResetStorage is false.
                    TextButton(
                        onClick = { askReset = true },
                        enabled = store.canResetStorage,
                        content = resetEllipsisButtonLabel,
                    )
                }
            }
        }
    }
    // Drawn after the screen's Column, the dialog stays up while shownKey holds a key, and Done or
    // dismissing sets it back to null.
    shownKey.value?.let { key ->
        RecoveryKeyDialog(key) { shownKey.value = null }
    }
    if (askReset) {
        // The text counts what would be lost, from store.devices, store.sites and
        // store.accountCount, before the owner chooses.
        AlertDialog(
            onDismissRequest = { askReset = false },
            title = resetQuestionTitle,
            text = { Text(S.resetText(store.devices.size, store.sites.size, store.accountCount)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        askReset = false
                        // The owner confirms the reset as for any other reveal of the registry.
                        scope.launch { if (host.confirmOwner(S.resetReason)) store.resetEverything() }
                    },
                    content = resetButtonLabel,
                )
            },
            dismissButton = {
                Row {
                    // Closes the dialog and hands over to onExport without resetting, and it is
                    // disabled when the store cannot export its registry.
                    TextButton(
                        onClick = { askReset = false; onExport() },
                        enabled = store.canExportRegistry,
                        content = exportFirstButtonLabel,
                    )
                    // Cancel only closes the dialog.
                    TextButton(onClick = { askReset = false }, content = resetCancelButtonLabel)
                }
            },
        )
    }
}

/** The recovery key, selectable and copyable, with what it is for. */
@Composable
private fun RecoveryKeyDialog(key: String, onDone: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Remembered inside the dialog, so it starts false each time the dialog is opened anew,
    // because closing removes the dialog from composition.
    var copied by remember { mutableStateOf(false) }
    // Tapping outside and tapping Done both call onDone, which clears shownKey in StorageScreen.
    AlertDialog(
        onDismissRequest = onDone,
        title = recoveryKeyDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(S.recoveryKeyText, fontSize = 14.sp)
                // The key can be selected by hand as well as copied with the button, and the
                // monospace font keeps its characters evenly spaced.
                SelectionContainer {
                    Text(
                        key,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Theme.row, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Text(S.recoveryKeyWarning, color = Theme.warning, fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClick = onDone, content = recoveryKeyDoneButtonLabel) },
        dismissButton = {
            TextButton(onClick = { clipboard.setText(AnnotatedString(key)); copied = true }) {
                // The label switches to the copied text after the first copy and stays that way
                // while the dialog is open.
                Text(if (copied) S.copied else S.copy)
            }
        },
    )
}
