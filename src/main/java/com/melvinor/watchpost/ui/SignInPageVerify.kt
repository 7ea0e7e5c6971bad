package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

/**
 * Verifies the code, then closes the page.
 */
suspend fun signInPageVerify(
    center: LicenseCenter,
    letter: String,
    onClose: () -> Unit,
    code: MutableState<String>,
) {
    center.verify(letter, code.value)
    // onClose runs only if verify returns without throwing.
    onClose()
}
