package com.melvinor.watchpost.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Drives the lock from the app-shown signal: locks when the app is not shown, asks whether a prompt
 * is due when it is, and reveals only while shown and not covered.
 */
internal class AppShownCollector(
    private val lock: AppLock,
    private val shown: MutableStateFlow<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Lock or prompt first, so the covered flag read below reflects this call's outcome.
        if (!value) lock.lock()
        else lock.promptIfNeeded()
        // Revealed only when shown AND not covered.
        shown.value = value && !lock.covered
    }
}
