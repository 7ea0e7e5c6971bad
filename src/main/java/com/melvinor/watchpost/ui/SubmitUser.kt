/*
 * Saves a user with the current password, then dismisses only when save returns true.
 */
package com.melvinor.watchpost.ui

import androidx.compose.runtime.MutableState
import com.melvinor.watchpost.core.XiongmaiUser

private suspend fun submitUser(
    save: suspend (XiongmaiUser, String) -> Boolean,
    user: XiongmaiUser,
    onDismiss: () -> Unit,
    password: MutableState<String>,
    working: MutableState<Boolean>,
) {
    val success = try {
        save(user, password.value)
    } finally {
        // Runs even when save throws, so working never stays set.
        working.value = false
    }
    if (success) onDismiss()
}
