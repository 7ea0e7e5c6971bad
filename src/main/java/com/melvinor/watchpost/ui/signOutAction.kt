/*
 * Returns a suspend lambda that calls the center's signOut when invoked.
 */
package com.melvinor.watchpost.ui

internal fun signOutAction(center: LicenseCenter): suspend () -> Unit = { center.signOut() }
