package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

/** Verify the entered sign-in code, then clear the sent letter and the code field. */
internal suspend fun verifySignIn(
    license: LicenseCenter,
    letter: String,
    code: MutableState<String>,
    sent: MutableState<String?>,
) {
    // A throw from verify skips both clears, keeping letter and code for retry.
    license.verify(letter, code.value)
    sent.value = null
    code.value = ""
}
