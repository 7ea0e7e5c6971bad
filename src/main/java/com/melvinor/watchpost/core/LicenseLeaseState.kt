package com.melvinor.watchpost.core

/** Where a lease stands in its term. */
enum class LicenseLeaseState {
    /** Before the refresh time. */
    Active,
    /** At or past the refresh time, before expiry. */
    RefreshDue,
    /** At or past expiry. */
    Expired,
}
