package com.melvinor.watchpost.core

/**
 * The adopted relays, shared under a lock, answering which relay serves a device.
 */
class HubRoutes {
    /**
     * Replacement and lookup both take this lock.
     */
    private val lock = PlatformLock()
    /**
     * When networks overlap, relay() returns the earliest matching relay in this list.
     */
    private var relays: List<HubRelay> = emptyList()

    /** Replaces the current relays. */
    fun set(relays: List<HubRelay>): Unit = lock.withLock { this.relays = relays }

    /** The first relay whose networks contain [host], or null. */
    fun relay(host: String): HubRelay? = lock.withLock { relays.firstOrNull { it.serves(host) } }

    companion object {
        /** The shared instance. */
        val shared = HubRoutes()
    }
}
