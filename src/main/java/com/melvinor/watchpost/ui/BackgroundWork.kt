package com.melvinor.watchpost.ui

/**
 * A unit of suspending work launched in the background; runs `work` once.
 */
internal class BackgroundWork(
    private val work: suspend () -> Unit,
) {
    /**
     * Each call invokes work again, and exceptions from work reach the caller.
     */
    suspend fun run() {
        work()
    }
}
