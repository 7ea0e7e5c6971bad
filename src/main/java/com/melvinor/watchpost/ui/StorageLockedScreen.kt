/*
 * Shows a full-screen recovery prompt for a sealed registry: a monospace field for the recovery
 * key, an unlock button, and a start-over action behind a confirmation dialog. The typed key and
 * the last error message are held in remembered state. Editing the key clears the message. The
 * unlock path and the start-over path both write their outcome into that same message, which
 * appears as the field's error text. Both store calls run directly inside click handlers, and a
 * null message means the call returned without throwing.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvinor.watchpost.core.VaultError

/**
 * Shown instead of the tabs while the registry is sealed with a key the Android Keystore no longer
 * has: the recovery key opens it, or the app starts over with an empty registry and keeps the
 * locked file aside.
 */
@Composable
fun StorageLockedScreen(hooks: DevHooks? = null) {
    // The store comes from the LocalStore composition local; this screen calls only unlockStorage
    // and startStorageOver on it.
    val store = LocalStore.current
    // Held with remember, so it survives recomposition but starts empty again if the screen leaves
    // the composition.
    var typed by remember { mutableStateOf("") }
    // The reason the last unlock or start over failed; cleared as the key is edited.
    var problem by remember { mutableStateOf<String?>(null) }
    // Set by the start-over text button and cleared by dismissing, cancelling or confirming the
    // dialog.
    var askStartOver by remember { mutableStateOf(false) }
    // imePadding comes before verticalScroll, so the content can still be scrolled clear of the
    // on-screen keyboard; the 24dp padding sits inside the scrolling content.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(40.dp), tint = Theme.warning)
        Text(S.storageIsLocked, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(
            S.storageIsLockedText,
            modifier = Modifier.widthIn(max = 420.dp),
            color = Theme.textSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        // isError and supportingText both derive from problem, so a single null check drives both
        // the red outline and the message. The keyboard is set to capitals, no autocorrect and
        // ASCII.
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it; problem = null },
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
            label = recoveryKeyLabel,
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 16.sp),
            isError = problem != null,
            supportingText = problem?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
            ),
        )
        // The button stays disabled for whitespace-only input, since isNotBlank is false for "
        // ".
        Button(
            onClick = {
                // A wrong key leaves the storage locked and says why; a right one makes the store
                // unlocked, and App shows the tabs in place of this screen.
                problem = try {
                    // The key is trimmed, so a pasted key with a trailing space or newline is sent
                    // without it.
                    store.unlockStorage(typed.trim())
                    null
                } catch (e: VaultError.BadRecoveryKey) {
                    // The specific VaultError cases are caught before the general Exception, so
                    // each gets its own message. Moving the Exception catch above them would hide
                    // these messages.
                    S.notARecoveryKey
                } catch (e: VaultError.WrongKey) {
                    S.keyOfAnotherStorage
                } catch (e: VaultError.Locked) {
                    S.keystoreDidNotSave
                } catch (e: Exception) {
                    // Any other failure, VaultError or not, is shown through S.failure with the
                    // exception itself.
                    S.failure(e)
                }
            },
            enabled = typed.isNotBlank(),
            content = unlockButtonLabel,
        )
        TextButton(onClick = { askStartOver = true }, content = startOverEllipsisButtonLabel)
    }
    // The dialog is drawn outside the Column, over the whole screen.
    if (askStartOver) {
        AlertDialog(
            onDismissRequest = { askStartOver = false },
            title = startOverDialogTitle,
            text = startOverDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        askStartOver = false
                        // The locked file has to be moved aside before a new key is made; a
                        // failed move leaves the storage locked.
                        problem = try {
                            // askStartOver is cleared before this call, so the dialog closes even
                            // when the move fails. The error then shows under the key field, and
                            // any exception type maps to the same message.
                            store.startStorageOver()
                            null
                        } catch (e: Exception) {
                            S.couldNotMoveAside
                        }
                    },
                    content = startOverButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { askStartOver = false }, content = startOverCancelButtonLabel) },
        )
    }
}
