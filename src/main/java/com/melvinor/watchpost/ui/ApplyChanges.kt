package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

import com.melvinor.watchpost.core.XiongmaiBlock

// Writes every dirty block, then clears the writing flag and closes the sheet.
internal suspend fun applyChanges(
    blocks: List<XiongmaiBlock>,
    model: SettingsModel,
    onDismiss: () -> Unit,
    writing: MutableState<Boolean>,
) {
    // Only dirty blocks are written; if an apply throws, writing stays true and onDismiss never
    // runs.
    blocks.forEach { if (model.isDirty(it.name)) model.apply(it) }
    writing.value = false
    onDismiss()
}
