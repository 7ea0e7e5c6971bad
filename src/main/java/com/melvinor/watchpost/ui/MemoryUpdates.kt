package com.melvinor.watchpost.ui

/** Keeps the update-check state in memory. */
class MemoryUpdates : UpdateStorage {
    /**
     * Starts on, like a fresh install, and lasts only as long as this instance.
     */
    override var enabled: Boolean = true
    override var lastCheck: Double? = null
    override var seen: String? = null
}
