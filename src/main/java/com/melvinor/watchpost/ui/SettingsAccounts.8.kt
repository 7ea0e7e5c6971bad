package com.melvinor.watchpost.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.XiongmaiAccounts
import com.melvinor.watchpost.core.XiongmaiPermissions
import com.melvinor.watchpost.core.XiongmaiUser
import kotlinx.coroutines.launch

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
    val sheetScope = rememberCoroutineScope()
    val isAdding = original == null
    // Falls back from the user's own group to the group named "user", then to the first group,
    // then to an empty string; an empty group keeps saving disabled.
    val initialGroup = original?.group
        ?: (accounts.groups.firstOrNull { g -> g.name == "user" }?.name
            ?: (accounts.groups.firstOrNull()?.name ?: ""))
    var nameText by remember { mutableStateOf(original?.name ?: "") }
    var groupText by remember { mutableStateOf(initialGroup) }
    var memoText by remember { mutableStateOf(original?.memo ?: "") }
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
    // For a protected account, rights are shown but their editor is disabled.
    val isRoot = original != null && XiongmaiAccounts.isProtected(original, signedIn)
    val channels = XiongmaiPermissions.channels(accounts.available)
    val general = XiongmaiPermissions.generalKeys(accounts.available)
    val names = accounts.groups.map { g -> g.name }
    // Adds the current group to the picker when the account list does not contain it, so an
    // existing user's group still shows and can be kept.
    val groupNames = if (!names.contains(groupText) && groupText.isNotEmpty()) names + groupText else names
    // Only spaces and tabs are stripped from the ends of the name.
    val trimmedName = nameText.trim(' ', '\t')
    // The candidate keeps the original password hash and reserved flag, while a new user gets an
    // empty hash and false; the typed password goes to save separately.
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
            // Walks accounts.available, not the sets, so granted and removed rights are listed in
            // that order and only for available keys.
            for (k in accounts.available) if (k in after && k !in before) add(S.userAllowed(UserRights.title(k, channelName)))
            for (k in accounts.available) if (k in before && k !in after) add(S.userDenied(UserRights.title(k, channelName)))
        }
    }
    // Dismissing is ignored while a save is running.
    val requestDismiss = remember(onDismiss) { { if (!saving) onDismiss() } }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val editorBody = @Composable {
        FormSectionHeader(labelled("lblIdentity", "Identity"), spacingTop = 0.dp)
        // The name can only be typed when adding, which is why nameTaken is checked only then.
        FormField(labelled("lblUserName", "User name"), nameText, { t: String -> nameText = t },
            isError = nameTaken != null, supportingError = nameTaken, enabled = isAdding)
        FormPicker(labelled("lblGroups", "Groups"), groupText.ifEmpty { "No groups" }, groupNames
            .map { g -> PickerOption(g, g) }, { g: String -> groupText = g })
        FormField(labelled("lblNote", "Note"), memoText, { t: String -> memoText = t })
        FormSwitchRow(labelled("lblSharing", "Sharing"), labelled("lblAllowUser", "Allow user to share devices over the internet"), sharable, { v: Boolean ->
            sharable = v
        })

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
        UserRights.editorRows(channels, general, permissions, { p: XiongmaiPermissions ->
            permissions = p
        }, channelName, enabled = !isRoot)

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
    @Composable
    fun editorForm() {
        FormPane { editorBody() }
    }

    ModalBottomSheet(
        onDismissRequest = requestDismiss,
        sheetState = sheetState,
        containerColor = Theme.background,
    ) {
        editorForm()
    }
}
