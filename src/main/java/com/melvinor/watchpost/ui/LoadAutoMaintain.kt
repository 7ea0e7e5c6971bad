/*
 * Looks up the General.AutoMaintain block and loads it only when the lookup is non-null.
 */
package com.melvinor.watchpost.ui

internal suspend fun loadAutoMaintain(model: SettingsModel) {
    model.block("General.AutoMaintain")?.let { model.load(it, true) }
}
