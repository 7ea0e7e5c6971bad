/*
 * Private building blocks for a user account editor: user name and password fields, a group
 * picker, a save launcher, and helpers that switch single rights or channels on or off. Every
 * function reads and writes MutableState holders passed in by the caller, so the calling screen
 * owns the form data and sees each change. Saving runs in a scope supplied by the caller: the
 * saving flag is raised before launch and lowered once the work ends.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.melvinor.watchpost.core.XiongmaiAccounts
import com.melvinor.watchpost.core.XiongmaiGroup
import com.melvinor.watchpost.core.XiongmaiPermissions
import com.melvinor.watchpost.core.XiongmaiUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Marks the editor as saving and runs the save in the given scope. */
private fun saveUser(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    onSave: suspend CoroutineScope.(XiongmaiUser?) -> Unit,
    editingUser: XiongmaiUser?,
    onSaved: () -> Unit,
    saveError: MutableState<String?>,
) {
    // The flag is set before launch, so the screen shows the saving state even before the
    // coroutine starts running.
    saving.value = true
    scope.launch {
        try {
            onSave(editingUser)
            // onSaved runs only if onSave returns normally; if it throws, onSaved is skipped and
            // the exception message, which may be null, goes to saveError.
            onSaved()
        } catch (e: Exception) {
            saveError.value = e.message
        } finally {
            // Clearing the flag in finally resets it whether the save succeeded or failed.
            saving.value = false
        }
    }
}

@Composable
private fun UserNameField(error: String?, userName: MutableState<String>) {
    // When error is null there is no supporting text and no error styling; any non-null message
    // sets both.
    OutlinedTextField(
        value = userName.value,
        onValueChange = { userName.value = it },
        modifier = Modifier.fillMaxWidth(),
        supportingText = if (error == null) null else {
            { Text(error) }
        },
        isError = error != null,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
        ),
        singleLine = true,
    )
}

@Composable
private fun GroupField(
    groups: List<String>,
    editingUser: XiongmaiUser?,
    applyGroupPermissions: Boolean,
    accounts: XiongmaiAccounts,
    group: MutableState<String>,
    permissions: MutableState<XiongmaiPermissions>,
) {
    // ChoiceField reports the chosen position, which is looked up in groups to get the group name.
    ChoiceField(group.value, groups) { index ->
        // Reserved accounts keep their group.
        if (editingUser != null && editingUser.isReserved) return@ChoiceField
        group.value = groups[index]
        // When enabled, picking a known group replaces the whole permission set with that group's
        // permissions, discarding manual edits; an unknown name leaves permissions unchanged.
        if (applyGroupPermissions) {
            val selected: XiongmaiGroup? = accounts.group(group.value)
            if (selected != null) {
                permissions.value = XiongmaiPermissions.of(selected.permissions)
            }
        }
    }
}

@Composable
private fun PasswordField(error: String?, password: MutableState<String>) {
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        supportingText = if (error == null) null else {
            { Text(error) }
        },
        isError = error != null,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
        ),
        singleLine = true,
    )
}

/**
 * Builds a new permissions value with copy rather than changing it in place, so the state holder
 * gets a new object and monitor and replay stay untouched.
 */
private fun toggleGeneral(right: String, permissions: MutableState<XiongmaiPermissions>, enabled: Boolean) {
    permissions.value = permissions.value.copy(
        general = if (enabled) permissions.value.general + right else permissions.value.general - right
    )
}

/**
 * For example, enabling channel 3 adds 3 to monitor, and disabling it removes 3.
 */
private fun toggleMonitor(channel: Int, permissions: MutableState<XiongmaiPermissions>, enabled: Boolean) {
    permissions.value = permissions.value.copy(
        monitor = if (enabled) permissions.value.monitor + channel else permissions.value.monitor - channel
    )
}

/**
 * Works like toggleMonitor, but for the replay channels.
 */
private fun toggleReplay(channel: Int, permissions: MutableState<XiongmaiPermissions>, enabled: Boolean) {
    permissions.value = permissions.value.copy(
        replay = if (enabled) permissions.value.replay + channel else permissions.value.replay - channel
    )
}
