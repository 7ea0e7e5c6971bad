package com.melvinor.watchpost.core

enum class LicenseLeaseMode(val raw: String) {
    /// The default, also for unknown raw values.
    Bought(""),
    Trial("trial"),
    Offline("offline"),
    ;

    companion object {

        /**
         * Matching is exact and case-sensitive, so "Trial" gives Bought.
         */
        fun of(raw: String) = entries.firstOrNull { it.raw == raw } ?: Bought
    }
}
