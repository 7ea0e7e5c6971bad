package com.melvinor.watchpost.core

/**
 * An inbox item's lifecycle status (the holder's view).
 */
enum class InboxStatus(val raw: String) {
    // open
    Pending("pending"),

    /**
     * Opened counts as open alongside Pending, so it still expires and still reads New when
     * incoming.
     */
    Opened("opened"),

    // closed
    Accepted("accepted"),

    Declined("declined"),

    Revoked("revoked"),

    Expired("expired");

    /** Still open (pending/opened) — vs closed (accepted/declined/revoked/expired). */
    val isOpen: Boolean
        get() = this == Pending || this == Opened

    /**
     * An unknown status gives null, and InboxItem.of then drops the whole item.
     */
    companion object {
        /** A status this client doesn't know yields null. */
        fun of(raw: String): InboxStatus? = entries.firstOrNull { it.raw == raw }
    }
}
