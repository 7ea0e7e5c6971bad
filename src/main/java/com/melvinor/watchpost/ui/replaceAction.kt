package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.LicenseInstallation
import com.melvinor.watchpost.core.PersonLicense

/** Replace the given installation with this license, then clear the over-limit state. */
internal fun replaceAction(
  center: LicenseCenter,
  installation: LicenseInstallation,
  item: PersonLicense,
  overLimit: MutableState<String?>,
): suspend () -> Unit = {
  center.replace(installation.fingerprint, item.license)
  overLimit.value = null
}
