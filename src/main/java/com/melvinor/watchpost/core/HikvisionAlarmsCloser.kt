package com.melvinor.watchpost.core

import kotlinx.coroutines.CoroutineScope

/** Closes the ISAPI client once the alarm feed ends. */
internal class HikvisionAlarmsCloser(
    private val client: ISAPIClient,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Closing the client ends its connection to the host.
        client.close()
    }
}
