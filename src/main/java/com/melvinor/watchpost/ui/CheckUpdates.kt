package com.melvinor.watchpost.ui

/** "Check for updates" — a manual, forced check. */
suspend fun checkUpdates(store: DeviceStore) {
    // Passing true is what makes this check forced.
    store.updates.check(true)
}

/** Run a manual update check. */
internal suspend fun checkUpdates(updates: UpdateCenter) {
    updates.check(true)
}
