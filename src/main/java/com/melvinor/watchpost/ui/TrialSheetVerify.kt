package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

/** Verifies the code sent to the address, then raises the asked flag. */
suspend fun trialSheetVerify(
    center: LicenseCenter,
    address: MutableState<String>,
    code: MutableState<String>,
    asked: MutableState<Boolean>,
) {
    center.verify(address.value, code.value, true)
    // Raised only after verify returns; a throw leaves asked unchanged.
    asked.value = true
}
