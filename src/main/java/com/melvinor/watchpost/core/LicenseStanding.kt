package com.melvinor.watchpost.core

/** Where you stand with the pro features — what the access gate asks ("open live video?"; "show a test frame?"). */
sealed class LicenseStanding {
    /**
     * Null for NotRequired and possibly null for Unlicensed. Trial, Licensed and Grace always
     * carry a lease, and only these three reach lease.opens in allows().
     */
    abstract val lease: LicenseLease?

    /** No license needed — the pro features are always open. */
    data object NotRequired : LicenseStanding() {
        // This is a getter on the shared object, so the object never holds a lease.
        override val lease: LicenseLease?
            get() = null
    }
    /** The free trial — open as far as its lease covers the feature. */
    data class Trial(override val lease: LicenseLease) : LicenseStanding()
    /** You are licensed now — open as long as your lease covers the feature asked for. */
    data class Licensed(override val lease: LicenseLease) : LicenseStanding()
    /** A grace period — still open by the lease, up to `until`. */
    data class Grace(override val lease: LicenseLease, val until: Double) : LicenseStanding()
    /** You are not licensed — closed; the reason to show is the refusal, and `null` if none. */
    data class Unlicensed(override val lease: LicenseLease?, val refusal: LicenseRefusal?) : LicenseStanding()

    /** Whether your lease has `feature` open for `since`. */
    fun allows(feature: LicenseFeature, since: Double? = feature.since): Boolean = when (this) {
        is NotRequired -> true
        is Trial -> lease.opens(feature, since)
        is Licensed -> lease.opens(feature, since)
        is Grace -> lease.opens(feature, since)
        is Unlicensed -> false
    }
}
