/*
 * Signs in with the entered address and news flag; sent gets the address only after signIn returns
 * without throwing.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

internal fun signInAction(
  center: LicenseCenter,
  address: MutableState<String>,
  news: MutableState<Boolean>,
  sent: MutableState<String?>,
): suspend () -> Unit = {
  center.signIn(address.value, news.value)
  sent.value = address.value
}
