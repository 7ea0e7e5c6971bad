package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

/**
 * Runs the sign-in request from the local state.
 */
suspend fun signInPageSignIn(
    center: LicenseCenter,
    address: MutableState<String>,
    news: MutableState<Boolean>,
    sent: MutableState<String?>,
) {
    // A throw here leaves sent unchanged, so no address is recorded.
    center.signIn(address.value, news.value)
    sent.value = address.value
}
