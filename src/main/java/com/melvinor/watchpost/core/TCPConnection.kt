package com.melvinor.watchpost.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

// Shared scope on the platform I/O dispatcher.
private val io = CoroutineScope(platformIO)

/**
 * Runs a blocking operation of the socket on the I/O scope. Cancellation
 * closes the socket so a pending blocking call fails; results arriving after
 * cancellation are dropped.
 */
suspend fun <T> PlatformSocket.blocking(block: () -> T): T =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { close() }
        io.launch {
            try {
                val result = block()
                if (cont.isActive) cont.resume(result)
            } catch (e: Throwable) {
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }
