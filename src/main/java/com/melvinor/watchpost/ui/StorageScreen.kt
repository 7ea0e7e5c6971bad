package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

suspend fun setLockEnabled(lock: AppLock, on: Boolean) {
    lock.setEnabled(on)
}

suspend fun confirmShowRecoveryKey(host: AppHost, store: DeviceStore, shownKey: MutableState<String?>) {
    // The key is only shown after the owner confirms; if they decline, the shown value stays as it
    // was.
    if (host.confirmOwner(S.showRecoveryKeyReason)) shownKey.value = store.recoveryKey
}
