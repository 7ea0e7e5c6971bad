/*
 * Runs a repeating liveness check for one client inside a coroutine scope.
 */
package com.melvinor.watchpost.core

import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Sends a keep-alive request every interval (at least 5 seconds); a failed request closes the client.
private suspend fun CoroutineScope.keepAlive(client: DVRIPClient, intervalSeconds: Int) {
    if (!isActive) return

    // Intervals below 5 are raised to 5, so 2 waits 5 seconds and 30 waits 30.
    delay(maxOf(5, intervalSeconds).toDuration(DurationUnit.SECONDS))

    while (true) {
        try {
            client.request(
                id = DVRIPClient.MessageID.KeepAlive,
                json = JSONValue.obj("Name" to "KeepAlive"),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so it ends the loop without reaching the close below.
            throw e
        } catch (e: Throwable) {
            break
        }

        // An inactive scope exits here and skips the close.
        if (!isActive) return
        delay(maxOf(5, intervalSeconds).toDuration(DurationUnit.SECONDS))
    }

    client.close()
}
