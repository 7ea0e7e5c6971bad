/*
 * Suspends while the settings model runs its start step.
 */
package com.melvinor.watchpost.ui

private suspend fun startSettings(model: SettingsModel) {
    model.start()
}
