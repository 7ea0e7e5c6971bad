package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Box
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
                model = usersModel,
                signedInName = signedInName,
                onAdd = remember { { editorTarget = EditorTarget(null) } },
                onEdit = remember { { user -> editorTarget = EditorTarget(user) } },
                onChangePassword = remember { { user -> passwordFor = user } },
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
            user = target.user,
            signedInName = signedInName,
            channelName = remember(store, model) { { channel: Int -> channelName(store, model, channel) } },
            onDismiss = remember { { editorTarget = null } },
            onSave = remember(target, usersModel) {
                { user: XiongmaiUser, password: String ->
                    if (target.user != null) usersModel.perform(saveUserAction(target, user))
                    else usersModel.perform(addUserAction(user, password))
                }
            },
        )
    }

    // Change password
    passwordFor?.let { user ->
        val isSignedIn = user.name == signedInName
        PasswordSheet(
            user = user,
            isSignedIn = isSignedIn,
            onCancel = remember { { passwordFor = null } },
            onDone = remember(user, signedInName, store, model, usersModel) {
                { newPassword: String ->
                    val ok = usersModel.perform(changePasswordAction(user, newPassword))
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
                    { pendingDelete = null; scope.launch { usersModel.perform(deleteUserAction(user)) }; Unit }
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
