package com.melvinor.watchpost.ui

/** Run a manual update check. */
internal suspend fun checkUpdates(updates: UpdateCenter) {
    updates.check(true)
}
