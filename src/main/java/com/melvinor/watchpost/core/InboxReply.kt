package com.melvinor.watchpost.core

/**
 * The member's reply to a pending invitation. Raw values are the protocol's: accept/decline.
 */
enum class InboxReply(val raw: String) {
    /**
     * raw is the protocol value, so renaming a case must leave it unchanged.
     */
    Accept("accept"),

    Decline("decline"),
}
