/*
 * Wraps a coroutine mutex so callers can pair explicit acquire and release calls.
 */
package com.melvinor.watchpost.core

import kotlinx.coroutines.sync.Mutex

class SerialGate {
    private val mutex = Mutex()

    suspend fun acquire() = mutex.lock()

    fun release() = mutex.unlock()
}
