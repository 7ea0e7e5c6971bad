package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

/**
 * Starts the trial through [LicenseCenter.startTrial], then raises the asked flag.
 */
suspend fun trialSheetStartTrial(center: LicenseCenter, asked: MutableState<Boolean>) {
    center.startTrial()
    // Raised only after startTrial returns; a throw leaves asked unchanged.
    asked.value = true
}
