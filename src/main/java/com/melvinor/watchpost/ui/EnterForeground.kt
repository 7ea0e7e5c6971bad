package com.melvinor.watchpost.ui

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/**
 * Waits for `before` (if any) to finish, then refreshes every device.
 */
internal class EnterForeground(
    private val before: Job?,
    private val store: DeviceStore,
) {
    suspend operator fun invoke() {
        coroutineScope {
            // Refresh starts only after before finishes. A null before skips waiting.
            before?.join()
            store.refreshAll()
        }
    }
}
