package com.melvinor.watchpost.ui

/** Runs the store's event channel when [on] is true, and flushes it otherwise. */
internal suspend fun syncEvents(store: DeviceStore, on: Boolean) {
    // The store is handed to its own channel's run.
    if (on) store.events.run(store) else store.events.flush()
}
