package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.XiongmaiAccounts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melvinor.watchpost.core.XiongmaiUser
import kotlinx.coroutines.launch

/** The ability to add, edit, delete and re-password the device's users. */
@Composable
fun UsersSection(model: SettingsModel, hooks: DevHooks? = null) {
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    val usersModel = remember(model) { UsersModel(model, store) }

    var editorTarget by remember { mutableStateOf<EditorTarget?>(null) }
    var passwordFor by remember { mutableStateOf<XiongmaiUser?>(null) }
    var pendingDelete by remember { mutableStateOf<XiongmaiUser?>(null) }

    LaunchedEffect(usersModel) {
        usersModel.reload()
        // The hook runs once per UsersModel, after the first reload. It does nothing if no hook
        // value is set or the accounts failed to load.
        val trigger = hooks?.value("CCTV_USERS_SHEET") ?: return@LaunchedEffect
        val accounts = usersModel.accounts ?: return@LaunchedEffect
        // With limit 2, the text after the first ":" stays whole as the user name, even if it
        // contains ":".
        val parts = trigger.split(":", limit = 2)
        val user = parts.getOrNull(1)?.let(accounts::user)
        // Unknown actions are ignored. "edit" with an unknown or missing name opens nothing, and
        // "password" with one sets passwordFor to null, so no sheet appears.
        when (parts[0]) {
            "new" -> editorTarget = EditorTarget(null)
            "edit" -> if (user != null) editorTarget = EditorTarget(user)
            "password" -> passwordFor = user
        }
    }

    val signedInName = store.device(model.deviceID)?.user.orEmpty()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (val load = usersModel.load) {
            UsersModel.Load.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            UsersModel.Load.NoPermission -> Notice(S.usersNoPermission, S.usersNoPermissionText)
            is UsersModel.Load.Failed -> Notice(
                title = S.usersLoadFailed,
                body = load.message,
                actionLabel = S.tryAgain,
                onAction = remember(scope, usersModel) { { scope.launch { usersModel.reload() } } },
            )
            is UsersModel.Load.Ready -> UsersContent(
                accounts = load.accounts,
                users = usersModel,
                signedIn = signedInName,
                onAdd = remember { { editorTarget = EditorTarget(null) } },
                onEdit = remember { { user -> editorTarget = EditorTarget(user) } },
                onPassword = remember { { user -> passwordFor = user } },
                onDelete = remember { { user -> pendingDelete = user } },
            )
        }

        // The bar is drawn over whatever load state is showing, pinned to the top.
        if (usersModel.busy) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                color = Theme.accent,
            )
        }
    }

    // Add / edit user
    editorTarget?.let { target ->
        val accounts = usersModel.accounts ?: return@let
        // The editor appears only once accounts are loaded; otherwise editorTarget stays set but
        // nothing shows. A target with a user saves an edit; a null user adds one, and only the
        // add path uses the password.
        UserEditor(
            accounts = accounts,
            original = target.user,
            signedIn = signedInName,
            channelName = remember(store, model) { { channel: Int -> channelName(store, model, channel) } },
            onDismiss = remember { { editorTarget = null } },
            save = remember(target, usersModel) {
                { user: XiongmaiUser, password: String ->
                    if (target.user != null) usersModel.perform { modifyUserOnClient(this, target, user) }
                    else usersModel.perform { addUserOnClient(this, user, password) }
                }
            },
        )
    }

    // Change password
    passwordFor?.let { user ->
        val isSignedIn = user.name == signedInName
        PasswordSheet(
            user = user,
            self = isSignedIn,
            onDone = remember { { passwordFor = null } },
            submit = remember(user, signedInName, store, model, usersModel) {
                { newPassword: String ->
                    val ok = usersModel.perform { changePasswordAction(this, user, newPassword) }
                    // The signed-in account's password is also stored for the device; keep it current.
                    if (ok && user.name == signedInName) {
                        // This runs only when perform reports success and the user is the
                        // signed-in one, so a failed change never overwrites the stored password.
                        store.savePassword(model.deviceID, newPassword)
                        store.background(reloadAfterSignIn(model))
                    }
                    ok
                }
            },
        )
    }

    // Confirming clears pendingDelete before the delete starts, so the dialog closes at once. The
    // delete runs in the composition's scope, so leaving the screen cancels it.
    pendingDelete?.let { user ->
        AlertDialog(
            onDismissRequest = remember { { pendingDelete = null } },
            confirmButton = {
                TextButton(onClick = remember(scope, usersModel, user) {
                    { pendingDelete = null; scope.launch { deleteUserAction(usersModel, user) }; Unit }
                }) {
                    Text(S.delete, color = Theme.red)
                }
            },
            dismissButton = {
                TextButton(onClick = remember { { pendingDelete = null } }) { Text(S.cancel) }
            },
            title = { Text(S.userDeleteTitle(user.name)) },
            text = {
                Text(
                    S.userDeleteNotice,
                    color = Theme.inkSecondary,
                )
            },
        )
    }
}

/** The device's own name for a channel when it has a non-empty one, else a numbered default. */
internal fun channelName(store: DeviceStore, model: SettingsModel, channel: Int): String =
    store.device(model.deviceID)?.channels?.firstOrNull { it.number == channel }?.name?.takeIf { it.isNotEmpty() }
        ?: S.userChannel(channel)

/** Signs in again after the password of the account the app uses has changed, and reloads. */
internal fun reloadAfterSignIn(model: SettingsModel): suspend () -> Unit = {
    model.stop()
    model.start()
}

@Composable
private fun UsersContent(
  accounts: XiongmaiAccounts,
  users: UsersModel,
  signedIn: String,
  onAdd: () -> Unit,
  onEdit: (XiongmaiUser) -> Unit,
  onPassword: (XiongmaiUser) -> Unit,
  onDelete: (XiongmaiUser) -> Unit,
) {
  Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
    FormHeader(S.sectionUsers)
    for (user in accounts.users) {
      // Row actions are disabled while a request is running, so two changes never overlap.
      UserRow(user, signedIn, !users.busy, onEdit, onPassword, onDelete)
    }
    Row(
      Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      TextButton(onClick = onAdd, enabled = !users.busy) {
        Text(S.userAdd)
      }
    }
    FormNote(S.usersNote)
    users.error?.let { error ->
      FormNote(error, Theme.offline)
    }
    FormHeader(S.usersGroups)
    for (group in accounts.groups) {
      // Each group shows only its number of permissions.
      InfoRow(group.name, S.userRights(group.permissions.size), Theme.textSecondary)
    }
    FormNote(S.usersGroupsNote)
    Spacer(Modifier.size(24.dp))
  }
}

// ── Password change (separate flow, both self and other) ─────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PasswordSheet(
    user: XiongmaiUser,
    self: Boolean,
    onDone: () -> Unit,
    submit: suspend (String) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    var newPassword by remember { mutableStateOf("") }
    var repeatPassword by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // Done stays disabled until both fields are equal and non-empty.
    val mismatch = repeatPassword != newPassword
    // The sheet can't be dismissed while a submit is running.
    ModalBottomSheet(onDismissRequest = { if (!submitting) onDone() }) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(bottom = 16.dp),
        ) {
            // Header: Cancel, title, Done.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onDone, enabled = !submitting) {
                    Text(S.cancel)
                }
                Text(
                    text = S.userPasswordTitle(user.name),
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                TextButton(
                    onClick = {
                        submitting = true
                        scope.launch {
                            // The sheet closes only on a true result. On false it stays open with
                            // the fields kept, so the user can retry.
                            if (submit(newPassword)) {
                                submitting = false
                                onDone()
                            } else {
                                submitting = false
                            }
                        }
                    },
                    enabled = !submitting && newPassword.isNotEmpty() && !mismatch,
                ) {
                    Text(S.done)
                }
            }
            FieldBlock(S.userNewPassword) {
                OutlinedTextField(
                    value = newPassword, onValueChange = { newPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }
            // The mismatch is shown only once the user starts typing the repeat.
            FieldBlock(S.userRepeatPassword) {
                OutlinedTextField(
                    value = repeatPassword, onValueChange = { repeatPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    singleLine = true,
                    isError = mismatch && repeatPassword.isNotEmpty(),
                    supportingText = if (mismatch && repeatPassword.isNotEmpty()) {
                        { Text(S.userOwnPasswordNote) }
                    } else null,
                )
            }
            // The note is shown only when changing one's own password.
            if (self) {
                FormNote(S.userOwnPasswordNote)
            }
        }
    }
}
