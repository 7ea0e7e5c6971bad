/*
 * Shows account settings for one device as two tabs: a cloud panel and a user list with add, edit,
 * password and delete dialogs. The cloud model is rebuilt only when the device ID changes. The
 * user list reloads its accounts on each device change and opens each dialog by setting a nullable
 * state value, clearing it when the dialog closes.
 */
package com.melvinor.watchpost.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import com.melvinor.watchpost.core.XiongmaiAccounts
import com.melvinor.watchpost.core.XiongmaiUser
import kotlinx.coroutines.launch

@Composable
fun SettingsAccounts(
  model: SettingsModel,
  repository: WatchPostRepository,
  onDevicesChanged: () -> Unit,
) {
  var tab by remember { mutableStateOf(AccountTab.Cloud) }
  // Keyed on model.deviceID, so switching devices builds a new cloud model while ordinary
  // recompositions reuse the existing one.
  val cloud = remember(model.deviceID) { deviceCloudModel(model, repository, onDevicesChanged) }
  FormPage {
    TabRow(count = 2, index = AccountTab.entries.indexOf(tab)) { index ->
      tab = AccountTab.entries[index]
    }
    when (tab) {
      AccountTab.Cloud ->
        CloudContent(model = cloud, devices = repository.devices, onNavigate = model.onNavigate, settings = repository.settings.value)
      AccountTab.Users -> UsersSection(model, repository.devices)
    }
  }
  // Checked outside the tab switch, so the signing-in screen appears whichever tab is selected.
  if (cloud.showSigningIn) {
    SigningInScreen {}
  }
}

@Composable
private fun UsersSection(model: SettingsModel, store: DeviceStore) {
  // Unkeyed, but because UsersSection leaves composition when the Cloud tab is chosen, returning
  // to Users creates a fresh model, which the effect below then loads.
  val usersModel = remember { UsersModel() }
  val scope = rememberCoroutineScope()
  LaunchedEffect(model.deviceID) {
    usersModel.load()
  }
  // Each dialog is open exactly while its value is non-null; clearing the value closes it.
  var editor by remember { mutableStateOf<EditorTarget?>(null) }
  var passwordUser by remember { mutableStateOf<XiongmaiUser?>(null) }
  var confirmDelete by remember { mutableStateOf<XiongmaiUser?>(null) }

  // The device's own name for a channel when it has a non-empty one, else a numbered default.
  fun channelName(channel: Int): String =
    store.device(model.deviceID)?.channels?.firstOrNull { it.number == channel }?.name?.takeIf { it.isNotEmpty() }
      ?: S.userChannel(channel)

  val accounts = usersModel.accounts
  // Until accounts arrive, only a load button is shown, disabled while a request is busy; the
  // early return also keeps the dialogs from opening.
  if (accounts == null) {
    TextButton(onClick = { scope.launch { usersModel.load() } }, enabled = !usersModel.busy) {
      Text(S.usersLoad)
    }
    return
  }
  UsersContent(
    accounts,
    usersModel,
    usersModel.signedIn,
    onAdd = { editor = EditorTarget(user = null) },
    onEdit = { editor = EditorTarget(user = it) },
    onPassword = { passwordUser = it },
    onDelete = { confirmDelete = it },
  )
  // A target with a null user means a new account; save receives both the edited user and the
  // original, and the editor closes before the save starts.
  editor?.let { target ->
    UserEditor(target.user, accounts.groups, ::channelName, { editor = null }) { user ->
      editor = null
      scope.launch { usersModel.save(user, target.user) }
    }
  }
  passwordUser?.let { user ->
    PasswordEditor(user, { passwordUser = null }) { password ->
      passwordUser = null
      scope.launch { usersModel.resetPassword(user, password) }
    }
  }
  // Deletion goes by user name and runs only after this confirmation.
  confirmDelete?.let { user ->
    AlertDialog(
      onDismissRequest = { confirmDelete = null },
      confirmButton = { TextButton(onClick = {
        confirmDelete = null
        scope.launch { usersModel.remove(user.name) }
      }) { Text(S.userDelete, color = Theme.offline) } },
      dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text(S.cancelAction) } },
      title = { Text(S.userDeleteConfirm(user.name)) },
    )
  }
}
