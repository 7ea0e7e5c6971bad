package com.melvinor.watchpost.core

/** The plan the license is for; `raw` is its string form. */
enum class LicenseTier(val raw: String) {
    /**
     * Each `raw` is distinct, so a string matches at most one tier.
     */
    Free("free"),
    Trial("trial"),
    Paid("paid"),
}
