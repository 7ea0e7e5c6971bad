/*
 * Renders the body of the sheet for adding or editing one camera account. A fixed header holds
 * Cancel, the title and Save or Add, and a scrolling form sits below it. Every editable value
 * lives in a MutableState passed in by the caller. This composable only reads those states and
 * writes user input into them. The per-right and per-channel toggles hand the new checked value to
 * helper functions, which update permissions. Saving goes through saveUser with the same saving
 * and password states, so what is saved is whatever those states hold when Save is tapped.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvinor.watchpost.core.XiongmaiAccounts
import com.melvinor.watchpost.core.XiongmaiPermissions
import com.melvinor.watchpost.core.XiongmaiUser
import kotlinx.coroutines.CoroutineScope

// --- редактор пользователя ---

@Composable
private fun UserEditorSheetContent(
    user: XiongmaiUser?,
    isNew: Boolean,
    scope: CoroutineScope,
    onSave: (XiongmaiUser?, XiongmaiUser?, Boolean) -> Unit,
    onCancel: () -> Unit,
    editing: XiongmaiUser,
    enabled: Boolean,
    saving: MutableState<Boolean>,
    password: MutableState<String>,
    rights: List<String>,
    channelTitle: (Int) -> String,
    isProtected: Boolean,
    channels: List<Int>,
    changes: List<String>,
    nameHint: String,
    login: MutableState<String>,
    groups: List<String>,
    accounts: XiongmaiAccounts,
    group: MutableState<String>,
    permissions: MutableState<XiongmaiPermissions>,
    note: MutableState<String>,
    severalSignIns: MutableState<Boolean>,
    repeatHint: String,
    repeat: MutableState<String>,
) {
    // A new user gets the fixed new-user title. An existing one gets S.userTitle with its name, or
    // with an empty name if user is null.
    val title = if (isNew) S.userNew
        else S.userTitle(user?.name ?: "")

    // The save lambda is rebuilt only when scope, onSave, editing or onCancel change. saving and
    // password are captured as state holders, so saveUser reads their values at the moment of the
    // tap.
    val save = remember(scope, onSave, editing, onCancel) {
        { saveUser(scope, saving, onSave, editing, onCancel, password) }
    }

    // Navigation-bar and IME padding keep the form and buttons clear of the system bar and the
    // on-screen keyboard.
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top, modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        ) {
            // Cancel is disabled while saving.value is true, so the sheet cannot be dismissed in
            // the middle of a save.
            TextButton(onClick = onCancel, enabled = !saving.value) {
                Text(S.cancel)
            }
            // weight(1f) gives the title all the width between the two buttons. A long name is cut
            // to one ellipsized line.
            Text(
                text = title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Whether Save or Add is tappable is decided entirely by the caller through enabled.
            TextButton(onClick = save, enabled = enabled) {
                Text(if (isNew) S.add else S.save)
            }
        }

        // weight(1f) lets the scroll area take the height left below the header row, so only the
        // form scrolls.
        Column(
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            // The login can only be typed for a new user. An existing user's name is shown as
            // read-only text.
            if (isNew) FieldBlock(S.userName) { nameField(nameHint, login) }
            else InfoRow(S.userName, user?.name ?: "")

            FormRow(S.userGroup) {
                // The group row gets the group and permissions states together with accounts and
                // the isNew flag.
                generalRightsContent(groups, user, isNew, accounts, group, permissions)
            }

            FieldBlock(S.userNote) {
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }

            FormRow(S.userSeveralSignIns) {
                Switch(checked = severalSignIns.value, onCheckedChange = { severalSignIns.value = it })
            }

            // Password and repeat fields appear only when creating a user. Editing an existing
            // user shows no password input.
            if (isNew) {
                FieldBlock(S.password) {
                    // The input is masked and uses a password keyboard with autocorrect off.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    )
                }
                FieldBlock(S.userRepeatPassword) { repeatPasswordField(repeatHint, repeat) }
            }

            // Доступ.
            Row(
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp),
            ) {
                Text(
                    text = S.userRightsHeader.uppercase(), color = Theme.textSecondary, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp,
                    modifier = Modifier.weight(1f),
                )
                // Выдать все доступные права или сбросить их.
                if (!isProtected) {
                    // Replaces the whole permission set with one built from accounts.available.
                    // Any earlier per-right or per-channel choices are dropped. For example, if
                    // three channels are available, all of them end up granted in one step.
                    TextButton(onClick = { permissions.value = XiongmaiPermissions.of(accounts.available) }) {
                        Text(S.userPermissionsAdd)
                    }
                    // Resets permissions to a freshly constructed default instance rather than
                    // clearing entries one by one.
                    TextButton(onClick = { permissions.value = XiongmaiPermissions() }) {
                        Text(S.userPermissionsRemove)
                    }
                }
            }
            // Each right's checkmark reflects whether permissions.value.general contains it. The
            // third argument is the same !isProtected flag that hides the bulk buttons.
            for (right in rights) {
                RightRow(
                    UserRights.title(right, channelTitle),
                    permissions.value.general.contains(right),
                    !isProtected,
                ) { rightRowToggle(right, permissions, it) }
            }
            // For protected users a note is shown under the rights list, explaining why those
            // rights cannot be changed here.
            if (isProtected) FormNote(S.userProtectedRights)

            // Доступ к каналу.
            if (channels.isNotEmpty()) {
                FormHeader(S.userChannelsHeader)
                for (channel in channels) {
                    Column(
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 16.dp),
                    ) {
                        Text(channelTitle(channel), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                            modifier = Modifier,
                        ) {
                            // Live access is read from the monitor set and archive access from the
                            // replay set. Both toggles pass the channel and the new value to their
                            // helpers.
                            CheckLabel(S.userLive, permissions.value.monitor.contains(channel), !isProtected) {
                                monitorToggle(channel, permissions, it)
                            }
                            CheckLabel(S.userArchive, permissions.value.replay.contains(channel), !isProtected) {
                                replayToggle(channel, permissions, it)
                            }
                        }
                    }
                    // A divider follows every channel, including the last one.
                    HorizontalDivider(thickness = 0.5.dp, color = Theme.separator, modifier = Modifier.padding(start = 16.dp))
                }
            }

            // Обзор изменений.
            if (changes.isNotEmpty()) {
                FormHeader(S.userChanges)
                for (change in changes) Text(change, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
            }

            // Trailing space so the last row does not sit flush against the bottom edge when
            // scrolled to the end.
            Spacer(Modifier.size(24.dp))
        }
    }
}
