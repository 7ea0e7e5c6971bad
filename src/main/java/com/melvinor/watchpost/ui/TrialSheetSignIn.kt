package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

/**
 * Requests a code for the address, then marks the code as sent.
 */
suspend fun trialSheetSignIn(
    center: LicenseCenter,
    address: MutableState<String>,
    news: MutableState<Boolean>,
    codeSent: MutableState<Boolean>,
) {
    center.signIn(address.value, news.value)
    // Set only after signIn returns; a failed request leaves codeSent unchanged.
    codeSent.value = true
}
