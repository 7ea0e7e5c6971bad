package com.melvinor.watchpost.ui

/** An action that calls [Downloads.cancelAll] on the given [Downloads]. */
internal class CancelAllDownloads(private val downloads: Downloads) : () -> Unit {
    /**
     * As a () -> Unit it can be passed wherever a no-argument callback is expected.
     */
    override fun invoke() = downloads.cancelAll()
}
