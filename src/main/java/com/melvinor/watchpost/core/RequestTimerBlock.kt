/*
 * After the given duration, or config.timeout when it is null, fails request `sequence` with a
 * timeout error.
 */
package com.melvinor.watchpost.core

import kotlin.time.Duration
import kotlinx.coroutines.delay

private suspend fun DVRIPClient.requestTimeout(duration: Duration?, sequence: UInt) {
    delay(duration ?: config.timeout)
    fail(sequence, DVRIPError.Timeout())
}
