package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

// The add screen's coroutines: adding the device, which closes the screen once it is added,
// and running the check.
suspend fun AddDeviceModel.addAndClose(
    store: DeviceStore,
    onClose: () -> Unit,
    adding: MutableState<Boolean>,
) {
    val added = add(store)
    // Cleared on both outcomes; the screen closes only when the add succeeded.
    adding.value = false
    if (added) onClose()
}

suspend fun AddDeviceModel.checkDevice() =
    runCheck()
