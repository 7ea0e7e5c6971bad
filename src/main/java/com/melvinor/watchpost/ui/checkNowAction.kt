/*
 * Returns a suspend lambda that runs the center's checkNow when invoked.
 */
package com.melvinor.watchpost.ui

internal fun checkNowAction(center: LicenseCenter): suspend () -> Unit = { center.checkNow() }
