/*
 * Returns a suspend lambda that deactivates one installation by passing its fingerprint to the
 * center.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.LicenseInstallation

internal fun deactivateAction(
  center: LicenseCenter,
  installation: LicenseInstallation,
): suspend () -> Unit = {
  center.deactivate(installation.fingerprint)
}
