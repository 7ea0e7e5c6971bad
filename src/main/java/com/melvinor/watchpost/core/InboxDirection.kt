package com.melvinor.watchpost.core

/** Envelope direction with its raw wire value. */
enum class InboxDirection(val raw: String) {
    Incoming("in"), Outgoing("out");

    companion object {
        /**
         * Exact, case-sensitive match; an unknown value gives null.
         */
        fun of(raw: String): InboxDirection? = entries.find { it.raw == raw }
    }
}
