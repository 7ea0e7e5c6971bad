/*
 * Redeems the entered code, then clears the field; if redeem throws, the code stays.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

internal fun redeemAction(center: LicenseCenter, code: MutableState<String>): suspend () -> Unit = {
  center.redeem(code.value)
  code.value = ""
}
