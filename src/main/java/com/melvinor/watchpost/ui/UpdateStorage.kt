package com.melvinor.watchpost.ui

/** Persistence for the update check: the opt-out, the last successful read, and which version's
 *  card was already shown. */
interface UpdateStorage {
    var enabled: Boolean
    /**
     * Epoch seconds of the last default-feed read; null before any.
     */
    var lastCheck: Double?
    var seen: String?
}
