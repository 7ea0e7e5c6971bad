/*
 * Saves the current password, always clearing working afterwards, and dismisses only when save
 * returns true.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState

private suspend fun submitPassword(
    save: suspend (String) -> Boolean,
    onDismiss: () -> Unit,
    password: MutableState<String>,
    working: MutableState<Boolean>,
) {
    val success = try {
        save(password.value)
    } finally {
        working.value = false
    }
    if (success) onDismiss()
}
