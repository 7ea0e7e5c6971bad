package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.LicenseRefusal
import com.melvinor.watchpost.core.LicenseRefused
import com.melvinor.watchpost.core.PersonLicense

internal fun activateAction(
  center: LicenseCenter,
  item: PersonLicense,
  overLimit: MutableState<String?>,
): suspend () -> Unit = {
  try {
    // Exceptions other than LicenseRefused propagate without touching overLimit.
    center.activate(item.license)
    // Reached only if activate returns, so a refusal never clears the marker.
    overLimit.value = null
  } catch (refused: LicenseRefused) {
    // An install-limit refusal remembers which license hit the limit;
    // the refusal is rethrown either way.
    if (refused.reason == LicenseRefusal.InstallLimit) overLimit.value = item.license
    throw refused
  }
}
