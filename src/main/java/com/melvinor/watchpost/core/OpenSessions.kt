package com.melvinor.watchpost.core

/** Process-wide set of open DVR-IP client sessions, guarded by a lock. */
internal object OpenSessions {
    private val lock = PlatformLock()
    private val clients = mutableSetOf<DVRIPClient>()

    fun add(c: DVRIPClient) {
        lock.withLock { clients.add(c) }
    }

    fun remove(c: DVRIPClient) {
        lock.withLock { clients.remove(c) }
    }

    /**
     * Returns a copy, so callers may iterate while sessions are added or removed.
     */
    val all: List<DVRIPClient> get() = lock.withLock { clients.toList() }
}
