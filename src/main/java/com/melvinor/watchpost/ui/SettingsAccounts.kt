/*
 * Draws the Settings screens for automatic maintenance and for the device's user accounts.
 * MaintenanceSection reads the auto-maintenance block through SettingsModel bindings and writes
 * each picker choice back with model.set. A restart runs through a confirmation dialog and a
 * shared RestartState holder. UsersSection keeps one UsersModel for each settings model and
 * reloads it on first composition. Three nullable state variables decide whether the user editor,
 * the password sheet or the delete dialog is shown, and every account change runs through
 * usersModel.perform with the client as its receiver.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.DVRIPClient
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.XiongmaiAccounts
import com.melvinor.watchpost.core.XiongmaiPermissions
import com.melvinor.watchpost.core.XiongmaiUser
import com.melvinor.watchpost.core.changePassword
import com.melvinor.watchpost.core.deleteUser
import kotlinx.coroutines.launch

/** The Settings → Users actions: changing a Xiongmai password (the user's
 *  stored password hash is passed along with the new password) and deleting
 *  a user. */

internal suspend fun changePasswordAction(
    client: DVRIPClient,
    user: XiongmaiUser,
    password: String,
) {
    client.changePassword(user.name, user.passwordHash, password)
}

/** Deletes [user] through the users model. */
internal suspend fun deleteUserAction(users: UsersModel, user: XiongmaiUser) {
    // perform supplies the client as the lambda's receiver, so deleteUser is called on it. The
    // Boolean that perform returns is not used here.
    users.perform { deleteUser(user.name) }
}

/**
 * Block name used for every read and write in MaintenanceSection. It is also the only block in
 * SettingsSection.Maintenance's list, which LoadBlocks requests.
 */
private const val maintain = "General.AutoMaintain"
/**
 * Auto-delete choices in days, where 0 is shown as "never". A device value outside this list is
 * added to the choices when the section is drawn, so the list itself never changes.
 */
private val deleteDays = listOf(0, 1, 2, 3, 4, 5, 6, 7, 10, 14, 15, 20, 30, 60, 90)

/**
 * The auto-maintenance form depends on the block's load state: loaded, unsupported, failed with a
 * retry button, or a spinner. The restart controls below are drawn in every one of these states.
 */
@Composable
fun MaintenanceSection(model: SettingsModel) {
    LoadBlocks(model, SettingsSection.Maintenance)
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    var confirmRestart by remember { mutableStateOf(false) }
    // The holder itself is kept, not only a delegate, so restartDevice can be given the object and
    // change it from its coroutine while this composable reads it.
    val restartState = remember { mutableStateOf<RestartState>(RestartState.Idle) }
    var restart by restartState
    // Pairs of device value and label. The first element is what gets written to AutoRebootDay,
    // and the second is what the picker shows.
    val reboots = listOf("Never" to S.maintNever, "EveryDay" to S.maintEveryDay,
        "Monday" to S.maintMonday, "Tuesday" to S.maintTuesday,
        "Wednesday" to S.maintWednesday, "Thursday" to S.maintThursday,
        "Friday" to S.maintFriday, "Saturday" to S.maintSaturday,
        "Sunday" to S.maintSunday)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val c = model.state(maintain)
        if (c is SettingsModel.BlockState.Loaded) {
            // A missing binding falls back to "", 0 and 0. An empty day shows as empty text, hour
            // 0 shows "00:00", and 0 days shows the "never" label.
            val day = model.binding(maintain, key("AutoRebootDay"))?.string ?: ""
            val hour = model.binding(maintain, key("AutoRebootHour"))?.int ?: 0
            val days = model.binding(maintain, key("AutoDeleteFilesDays"))?.int ?: 0
            FormHeader(S.maintAutoRestart)
            // A device value that is not in the list is appended as its own label so it can still
            // be shown and picked. For example, day "X" gives the nine pairs plus ("X", "X"). An
            // empty day leaves the list unchanged.
            val dayItems = if (day.isEmpty() || reboots.any { it.first == day }) reboots else reboots + (day to day)
            FormRow(S.maintRestart) {
                // The selection callback gets an index into the options, and dayItems[it].first
                // maps it back to the device value. The options passed here must therefore be
                // dayItems in the same order.
                ChoiceField(dayItems.firstOrNull { it.first == day }?.second ?: day,
                    dayItems.map { it.second }, { model.set(maintain, key("AutoRebootDay"), JSONValue.Text(dayItems[it].first)) })
            }
            // Only "Never" hides the hour picker. An empty or unknown day still shows it.
            if (day != "Never") {
                // Hour picker, 0…23.
                FormRow(S.maintTime) {
                    // The options are the hours 0 to 23 in order, so the picked index is the hour
                    // itself. Picking the eighth entry writes 7, which is shown as "07:00".
                    ChoiceField(hourText(hour), (0 until 24).map { hourText(it) },
                        remember(model) { { model.set(maintain, key("AutoRebootHour"), JSONValue.Number(it)) } })
                }
            }
            FormNote(S.maintRestartNote)

            FormHeader(S.maintDeleteHeader)
            // A device value outside the offered list is merged in and the list is sorted. For
            // example, 45 lands between 30 and 60. The remembered callback is keyed on dayOptions
            // because it indexes that exact list.
            val dayOptions = if (days in deleteDays) deleteDays else (deleteDays + days).sorted()
            FormRow(S.maintDeleteOlder) {
                ChoiceField(if (days == 0) S.maintNever
                    else S.maintDays(days),
                    dayOptions.map { if (it == 0) S.maintNever else S.maintDays(it) },
                    remember(model, dayOptions) { { model.set(maintain, key("AutoDeleteFilesDays"), JSONValue.Number(dayOptions[it])) } })
            }
            FormNote(S.maintDeleteNote)
        } else if (c == SettingsModel.BlockState.Unsupported) {
            FormNote(S.maintUnsupported)
        } else if (c is SettingsModel.BlockState.Failed) {
            // The load error is shown in the warning colour.
            FormNote(c.message, Theme.warning, true)
            // Reads the block again; a device without it leaves the section unsupported.
            TextButton(onClick = remember(scope, model) { { scope.launch { loadAutoMaintain(model) } } }, modifier = Modifier.padding(start = 8.dp), content = tryAgainButtonContent)
        } else {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }

        FormHeader(S.maintRestartHeader)
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // The button is disabled only while a restart is Running. After Sent or Failed another
            // restart can be requested.
            OutlinedButton(onClick = { confirmRestart = true },
                enabled = restart != RestartState.Running, content = restartDeviceButtonContent)
            // Binding the value to r gives a stable local, so the Failed branch can smart-cast and
            // read r.message.
            when (val r = restart) {
                RestartState.Running ->
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                RestartState.Sent -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = Theme.online)
                    Text(S.restartSent, color = Theme.online,
                        fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp))
                }
                is RestartState.Failed -> Text(r.message, color = Theme.offline, fontSize = 13.sp, maxLines = 3)
                RestartState.Idle -> {}
            }
        }
        FormNote(S.maintRestartWarning)
        Spacer(Modifier.size(24.dp))
    }
    // Confirming sets Running before the coroutine starts, so the button disables at once.
    // restartDevice receives the state holder rather than its current value, so any change it
    // makes is seen here.
    if (confirmRestart) {
        AlertDialog(onDismissRequest = { confirmRestart = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestart = false
                    restart = RestartState.Running
                    scope.launch { restartDevice(store, model, restartState) }
                }, content = restartConfirmButtonContent)
            },
            dismissButton = { TextButton(onClick = { confirmRestart = false }, content = restartCancelButtonContent) },
            title = restartDialogTitle,
            text = restartDialogText)
    }
}

/**
 * Hours are padded to two digits with ":00" added, so 7 gives "07:00" and 23 gives "23:00".
 */
private fun hourText(hour: Int): String = hour.toString().padStart(2, '0') + ":00"

/** The ability to add, edit, delete and re-password the device's users. */
@Composable
fun UsersSection(model: SettingsModel, hooks: DevHooks? = null) {
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    // A new UsersModel is built only when the settings model changes. Remembered state survives
    // recompositions but not a new model.
    val usersModel = remember(model) { UsersModel(model, store) }

    // A non-null value opens the editor, and a target with a null user means adding a new user.
    var editorTarget by remember { mutableStateOf<EditorTarget?>(null) }
    var passwordFor by remember { mutableStateOf<XiongmaiUser?>(null) }
    var pendingDelete by remember { mutableStateOf<XiongmaiUser?>(null) }

    // The users are reloaded first, then an optional hook value of the form "action:name" can open
    // an overlay. Splitting with limit 2 keeps a name containing ':' whole. For example,
    // "edit:admin" gives ["edit", "admin"], and "new" gives ["new"], whose missing second part
    // yields a null user. Unknown actions are ignored. The effect also stops early when there is
    // no hook value or when no accounts are loaded after the reload.
    LaunchedEffect(usersModel) {
        usersModel.reload()
        val trigger = hooks?.value("CCTV_USERS_SHEET") ?: return@LaunchedEffect
        val accounts = usersModel.accounts ?: return@LaunchedEffect
        val parts = trigger.split(":", limit = 2)
        // The user is looked up by name among the loaded accounts. An unknown name yields null, so
        // "edit" and "password" then open nothing.
        val user = parts.getOrNull(1)?.let(accounts::user)
        when (parts[0]) {
            "new" -> editorTarget = EditorTarget(null)
            "edit" -> if (user != null) editorTarget = EditorTarget(user)
            "password" -> passwordFor = user
        }
    }

    // This is empty when the store has no such device or no user for it. It drives the "this app"
    // badge, the disabled self-delete item and the extra steps after a password change.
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

        // The bar overlays the top of the content while an operation runs. UsersContent disables
        // the row menus and the add button on the same flag.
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
                        store.savePassword(model.deviceID, newPassword)
                        // store.background is given the lambda from reloadAfterSignIn, which stops
                        // and then starts the settings model.
                        store.background(reloadAfterSignIn(model))
                    }
                    // Returning ok lets PasswordSheet close only on success. On failure it stays
                    // open with the fields kept.
                    ok
                }
            },
        )
    }

    // The dialog is shown while pendingDelete is non-null. Confirming clears it before launching,
    // so the dialog closes at once while the delete runs. The trailing Unit makes the lambda's
    // result Unit rather than the Job that launch returns.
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

/**
 * Shows one UserRow for each account, then an add button, the model's error if any, and the groups
 * with the number of rights each one holds.
 */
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
      // Row menus are enabled only while the users model is not busy.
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
    // The model's error appears under the note only when it is non-null.
    users.error?.let { error ->
      FormNote(error, Theme.offline)
    }
    FormHeader(S.usersGroups)
    for (group in accounts.groups) {
      // The count comes from the size of the group's permission list.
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
    // All state is local to the sheet, so it starts empty each time the sheet is opened again
    // after passwordFor was cleared.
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
                // Setting submitting before launching disables Cancel, Done and dismissal until
                // submit returns. On true the flag is cleared and the sheet closes. On false only
                // the flag is cleared, so the entered passwords stay for another try.
                TextButton(
                    onClick = {
                        submitting = true
                        scope.launch {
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
            // The extra note is shown only when the user is changing the signed-in account's own
            // password.
            if (self) {
                FormNote(S.userOwnPasswordNote)
            }
        }
    }
}

// ----- helpers -----

@Composable
internal fun UserRow(
    user: XiongmaiUser, signedInName: String, enabled: Boolean,
    onEdit: (XiongmaiUser) -> Unit, onPassword: (XiongmaiUser) -> Unit,
    onDelete: (XiongmaiUser) -> Unit,
) {
    // Each row holds its own menu state, so only the tapped row's menu opens.
    var menuOpen by remember { mutableStateOf(false) }
    // The signed-in account is recognised by name alone.
    val isSelf = user.name == signedInName
    val s = S
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        user.name,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Reserved users get the built-in badge, and the signed-in user gets the "this
                    // app" badge. A row can show both.
                    if (user.isReserved) Badge(s.userBuiltIn)
                    if (isSelf) Badge(s.userThisApp)
                }
                Text(
                    userSubtitle(user),
                    fontSize = 12.sp,
                    color = Theme.textSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Box {
                // The overflow button follows the enabled flag, which UsersContent sets to false
                // while the model is busy.
                IconButton(onClick = { menuOpen = true }, enabled = enabled) {
                    Icon(Icons.Default.MoreVert, contentDescription = null,
                        tint = Theme.textSecondary)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(s.editUser) },
                        onClick = { menuOpen = false; onEdit(user) },
                    )
                    DropdownMenuItem(
                        text = { Text(s.changePassword) },
                        onClick = { menuOpen = false; onPassword(user) },
                    )
                    // Reserved users have no delete item at all. The signed-in user's item is
                    // shown with a different label in a muted colour and is disabled, so it cannot
                    // trigger onDelete.
                    if (!user.isReserved) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    if (isSelf) s.deleteUserSelf else s.deleteUserAction,
                                    color = if (isSelf) Theme.textMuted else Color.Red,
                                )
                            },
                            enabled = !isSelf,
                            onClick = { menuOpen = false; onDelete(user) },
                        )
                    }
                }
            }

        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = Theme.separator,
        )
    }
}

/**
 * The role label comes from group == "admin", and every other group gets the normal-role label. It
 * is followed by whether a password hash is stored. For example, an admin with a non-empty hash
 * gives "<admin role> · <has password>".
 */
private fun userSubtitle(user: XiongmaiUser): String {
    val s = S
    val parts = mutableListOf(if (user.group == "admin") s.userAdminRole else s.userNormalRole)
    if (user.passwordHash.isNotEmpty()) parts += s.userHasPassword else parts += s.userNoPassword
    return parts.joinToString(" · ")
}

/**
 * A small rounded chip label used for the row badges.
 */
@Composable
private fun Badge(label: String) {
    Text(
        label,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        color = Theme.textSecondary,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Theme.chipBackground)
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

// Builds the editable user form, checks it for errors and change notes,
// and shows it in a bottom sheet.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UserEditor(
    accounts: XiongmaiAccounts,
    original: XiongmaiUser?,
    signedIn: String,
    channelName: (Int) -> String,
    onDismiss: () -> Unit,
    save: suspend (XiongmaiUser, String) -> Boolean,
) {
    // This scope runs the save coroutine, which outlives a single tap.
    val sheetScope = rememberCoroutineScope()
    val isAdding = original == null
    // The group is taken from the existing user if there is one, else from a group named "user",
    // else from the first group, else "". For example, groups [admin, guest] give "admin", and an
    // empty group list gives "", which keeps Save disabled.
    val initialGroup = original?.group
        ?: (accounts.groups.firstOrNull { g -> g.name == "user" }?.name
            ?: (accounts.groups.firstOrNull()?.name ?: ""))
    var nameText by remember { mutableStateOf(original?.name ?: "") }
    var groupText by remember { mutableStateOf(initialGroup) }
    var memoText by remember { mutableStateOf(original?.memo ?: "") }
    // New users start with sharing allowed, and existing users keep their own flag.
    var sharable by remember { mutableStateOf(original?.isSharable ?: true) }
    var newPassword by remember { mutableStateOf("") }
    var repeatPassword by remember { mutableStateOf("") }
    var permissions by remember {
        // New users start from their group's rights; existing users start from their own list.
        val initial = original?.permissions
            ?: (accounts.group(initialGroup)?.permissions ?: emptyList())
        mutableStateOf(XiongmaiPermissions.of(initial))
    }
    var saving by remember { mutableStateOf(false) }
    // The protected account gets its rights rows disabled and the explanatory footer. A new user
    // is never protected.
    val isRoot = original != null && XiongmaiAccounts.isProtected(original, signedIn)
    val channels = XiongmaiPermissions.channels(accounts.available)
    val general = XiongmaiPermissions.generalKeys(accounts.available)
    val names = accounts.groups.map { g -> g.name }
    // A current group that is not among the device's groups is appended so the picker can still
    // show it. For example, names [admin, user] with groupText "ops" give [admin, user, ops].
    val groupNames = if (!names.contains(groupText) && groupText.isNotEmpty()) names + groupText else names
    // Only spaces and tabs are trimmed from the name, so other whitespace stays in it.
    val trimmedName = nameText.trim(' ', '\t')
    // The candidate is rebuilt on every composition from the form state. Its permissions are
    // limited to the keys in accounts.available, while the password hash and reserved flag are
    // carried over unchanged from the original.
    val candidate = XiongmaiUser(
        trimmedName,
        groupText,
        memoText,
        permissions.keys(accounts.available),
        original?.passwordHash ?: "",
        original?.isReserved ?: false,
        sharable,
    )
    // Inline errors: name taken on create, mismatched password pair on create.
    val nameTaken = if (isAdding && trimmedName.isNotEmpty() && !accounts.isFree(trimmedName))
        S.userNameTaken else null
    val passwordMismatch =
        if (isAdding && newPassword != repeatPassword) S.passwordsDiffer else null
    // Saving is enabled only once the form has no errors and something is there to save.
    val canSave = !saving && nameTaken == null && passwordMismatch == null && groupText.isNotEmpty() &&
        if (isAdding) trimmedName.isNotEmpty() && newPassword.isNotEmpty()
        else candidate != original
    // What an edit of an existing user is about to change, for the confirmation.
    val changes = buildList {
        if (original != null) {
            if (candidate.group != original.group)
                add(S.userGroupChanged(original.group, candidate.group))
            if (candidate.memo != original.memo) add(S.userNoteChanged)
            if (candidate.isSharable != original.isSharable)
                add(if (candidate.isSharable) S.userSharingAllowed
                else S.userSharingDenied)
            val before = original.permissions.toSet()
            val after = candidate.permissions.toSet()
            for (k in accounts.available) if (k in after && k !in before) add(S.userAllowed(UserRights.title(k, channelName)))
            for (k in accounts.available) if (k in before && k !in after) add(S.userDenied(UserRights.title(k, channelName)))
        }
    }
    // Dismissing is ignored while a save is running.
    val requestDismiss = remember(onDismiss) { { if (!saving) onDismiss() } }
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Everything in the form is kept in one composable lambda, which editorForm places inside a
    // FormPane.
    val editorBody = @Composable {
        FormSectionHeader(labelled("lblIdentity", "Identity"), spacingTop = 0.dp)
        // The name field is editable only when adding, so an existing user's name cannot change
        // here.
        FormField(labelled("lblUserName", "User name"), nameText, { t: String -> nameText = t },
            isError = nameTaken != null, supportingError = nameTaken, enabled = isAdding)
        // Each group name is used both as the option's value and as its label.
        FormPicker(labelled("lblGroups", "Groups"), groupText.ifEmpty { "No groups" }, groupNames
            .map { g -> PickerOption(g, g) }, { g: String -> groupText = g })
        FormField(labelled("lblNote", "Note"), memoText, { t: String -> memoText = t })
        FormSwitchRow(labelled("lblSharing", "Sharing"), labelled("lblAllowUser", "Allow user to share devices over the internet"), sharable, { v: Boolean ->
            sharable = v
        })

        // New users enter and repeat a password here. Editing shows a separate password row
        // instead.
        if (isAdding) {
            FormSectionHeader(labelled("lblPassword", "Password"))
            FormField(labelled("lblPassword", "Password"), newPassword, { t: String -> newPassword = t }, secure = true,
                isError = passwordMismatch != null, supportingError = passwordMismatch, action = {})
            FormField(labelled("lblRepeatPassword", "Repeat password"), repeatPassword, { t: String ->
                repeatPassword = t
            }, secure = true, isError = passwordMismatch != null, supportingError = passwordMismatch, action = {})
        } else {
            FormSectionHeader(labelled("lblPasswords", "Passwords"))
            FormRow({}) { Text(labelled("lblSetPassword", "Set password…"), color = Theme.accent) }
        }

        FormSectionHeader(labelled("lblPermissions", "Permissions"))
        if (isRoot) {
            FormFooter(labelled("rootPermissionsFooter",
                "The main account has all available rights and they cannot be changed."))
        }
        // The rights rows write back through the setter lambda, which replaces the whole
        // permissions value. They are disabled for the protected account.
        UserRights.editorRows(channels, general, permissions, { p: XiongmaiPermissions ->
            permissions = p
        }, channelName, enabled = !isRoot)

        // The pending changes are listed as footers just above Save, so they are seen before
        // confirming.
        for (line in changes) FormFooter(line)
        FormRow({
            // Setting saving first makes canSave false and blocks dismissal until save
            // returns, so a second tap cannot start another save.
            if (canSave) sheetScope.launch {
                saving = true
                // The sheet closes only when save reports success; otherwise saving is
                // cleared so the user can correct the form and try again.
                if (save(candidate, newPassword)) onDismiss()
                saving = false
            }
        }) { Text(labelled("btnSave", "Save"), color = Theme.accent) }
    }
    // A local wrapper that puts the editor body inside a FormPane for the sheet.
    @Composable
    fun editorForm() {
        FormPane { editorBody() }
    }

    // Dismissing goes through requestDismiss, so swipes and outside taps are ignored while a save
    // is running.
    ModalBottomSheet(
        onDismissRequest = requestDismiss,
        sheetState = sheetState,
        containerColor = Theme.background,
    ) {
        editorForm()
    }
}
