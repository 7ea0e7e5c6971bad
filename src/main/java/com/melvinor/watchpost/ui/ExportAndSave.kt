/*
 * Runs one export from the UI: when passwords are included, the host must first confirm the owner;
 * then it either seals the chosen devices into QR media to show on screen, or builds an export
 * file and asks the host to save it. Results and error texts go back through the MutableState
 * holders, and busy is set false once the work ends.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.DeviceRecord
import com.melvinor.watchpost.core.ExchangeSnapshot
import com.melvinor.watchpost.core.ExportPick

internal suspend fun exportAndSave(
    host: AppHost,
    store: DeviceStore,
    chosen: List<DeviceRecord>,
    hasSnapshots: Boolean,
    onClose: () -> Unit,
    passwords: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    toQR: MutableState<Boolean>,
    whole: MutableState<Boolean>,
    pick: MutableState<ExportPick>,
    password: MutableState<String>,
    places: MutableState<Boolean>,
    failure: MutableState<String?>,
    shown: MutableState<QRShow?>,
    layout: MutableState<Boolean>,
    withSnapshots: MutableState<Boolean>,
    snapshotScope: MutableState<ExchangeSnapshot.Scope>,
) {
    // If the owner is not confirmed, the export stops here, so busy is reset before returning,
    // because this return skips the reset at the end.
    if (passwords.value && !host.confirmOwner(S.exportReason)) {
        busy.value = false
        return
    }
    if (toQR.value) {
        try {
            val media = store.sealQR(
                chosen, whole.value, pick.value.sites,
                password.value, host.deviceName,
                passwords.value, places.value,
            )
            // A null result from sealQR means the data is too large for codes.
            if (media == null) failure.value = S.tooMuchForCodes
            else shown.value = media
        } catch (_: Exception) {
            failure.value = S.codeNotMade
        }
    } else {
        try {
            val file = store.exportFile(
                chosen, whole.value, pick.value.sites, password.value,
                host.deviceName, passwords.value, places.value, layout.value,
                if (withSnapshots.value && hasSnapshots) snapshotScope.value else null,
            )
            val saved = host.saveFile("Watchpost ${fileStamp()}.watchpost", file)
            // The dialog closes only when the host reports the file saved; a cancelled save leaves
            // it open with no failure message.
            if (saved) onClose()
        } catch (_: Exception) {
            failure.value = S.fileNotMade
        }
    }
    busy.value = false
}
