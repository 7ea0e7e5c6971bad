package com.melvinor.watchpost.core

/// A thread-safe running total of bytes; negative counts are ignored.
class ByteCounter {
    private var total: ULong = 0u
    private val lock = PlatformLock()

    /**
     * Negative counts are clamped to zero rather than lowering the total.
     */
    fun add(bytes: Int) = lock.withLock { total += bytes.coerceAtLeast(0).toULong() }

    val value: ULong
        get() = lock.withLock { total }
}
