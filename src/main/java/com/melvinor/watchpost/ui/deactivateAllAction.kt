/*
 * Returns a suspend lambda calling the center's deactivate with null rather than a fingerprint.
 */
package com.melvinor.watchpost.ui

internal fun deactivateAllAction(center: LicenseCenter): suspend () -> Unit = {
  center.deactivate(null)
}
