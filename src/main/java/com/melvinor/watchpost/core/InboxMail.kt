package com.melvinor.watchpost.core

/**
 * Advisory outbound-delivery signal for invites — a weak, best-effort indicator only, never authoritative.
 * Unknown values decode to null.
 */
enum class InboxMail(val raw: String) {
    /**
     * Accepted and Sent both read as a sent letter.
     */
    Accepted("accepted"),
    Sent("sent"),
    Delayed("delayed"),
    Delivered("delivered"),
    Bounced("bounced"),

    Complained("complained"),

    Failed("failed");

    companion object {
        /**
         * Unknown values give null, so an unrecognised signal never rejects its item.
         */
        fun of(raw: String): InboxMail? = entries.firstOrNull { it.raw == raw }
    }
}
