package com.melvinor.watchpost.core

/**
 * The rules of the license: where this install stands given the kept record, and what to ask
 * the license center next. The plan shown for a standing is in PlanStateKt.
 */
object LicensePolicy {
    /** How long an expired paid lease stays open while the server doesn't answer: 14 days. */
    const val GRACE = 1_209_600.0

    /** The least time between two automatic refreshes of a lease that is due: one hour. */
    const val RETRY = 3_600.0

    /**
     * The standing of this install at [now]. The lease must open with the setup's keys and be
     * for this [fingerprint]; one that doesn't counts as none. A refusal that ends the license
     * (revoked, not active, expired, trial used or ended) outranks a lease still in its term. An
     * expired paid lease is kept open up to [GRACE] past its end as long as no refusal came.
     */
    fun standing(record: LicenseRecord, setup: LicenseSetup, fingerprint: String, now: Double): LicenseStanding {
        if (!setup.enforced) return LicenseStanding.NotRequired
        val refusal = LicenseRefusal.of(record.refusalText)
        val lease = record.lease?.let {
            try {
                LicenseLease.open(it, setup.keys, fingerprint)
            } catch (_: LicenseError) {
                null
            }
        } ?: return LicenseStanding.Unlicensed(null, refusal)
        if (refusal in ending) return LicenseStanding.Unlicensed(lease, refusal)
        return when (lease.state(now)) {
            LicenseLeaseState.Active, LicenseLeaseState.RefreshDue ->
                if (lease.mode == LicenseLeaseMode.Trial) LicenseStanding.Trial(lease) else LicenseStanding.Licensed(lease)
            LicenseLeaseState.Expired -> {
                // A trial has no grace: it ends with its lease.
                val until = lease.expires + GRACE
                if (lease.mode != LicenseLeaseMode.Trial && refusal == null && now < until) {
                    LicenseStanding.Grace(lease, until)
                } else {
                    LicenseStanding.Unlicensed(lease, refusal)
                }
            }
        }
    }

    /**
     * The next request to the license center, or null when nothing is due. Without a lease only
     * a requested trial of a signed-in person is asked for. A lease is refreshed once it is due
     * (an offline lease only when [force]d), at most once per [RETRY]. After a refusal nothing is
     * asked again until a forced check clears it, except that a refused paid lease asks once
     * whether a trial can resume.
     */
    fun ask(record: LicenseRecord, lease: LicenseLease?, now: Double, force: Boolean): LicenseAsk? {
        val refused = record.refusalText != null
        if (lease == null) {
            return if (record.email != null && record.trialRequested && !refused) LicenseAsk.Trial else null
        }
        if (refused) {
            return if (lease.mode != LicenseLeaseMode.Trial && record.email != null && !record.trialResumed) {
                LicenseAsk.ResumeTrial
            } else {
                null
            }
        }
        if (force) return LicenseAsk.Refresh(lease.license)
        if (lease.mode == LicenseLeaseMode.Offline || lease.state(now) == LicenseLeaseState.Active) return null
        val checked = record.checkedAt
        if (checked != null && now - checked < RETRY) return null
        return LicenseAsk.Refresh(lease.license)
    }

    /** Refusals after which a lease no longer opens anything. */
    private val ending = setOf(
        LicenseRefusal.Revoked, LicenseRefusal.NotActive, LicenseRefusal.Expired,
        LicenseRefusal.TrialUsed, LicenseRefusal.TrialEnded,
    )
}
