/*
 * Turns a policy standing and stored record into a PlanState at time now, or null when no license
 * is required. Trial, Licensed and Grace standings become trial or paid states with days rounded
 * up; Grace uses its own until time and always sets grace. Unlicensed becomes a free state whose
 * reason comes from freeReason, which prefers an explicit refusal and otherwise infers the reason
 * from the last lease.
 */
package com.melvinor.watchpost.core

import kotlin.math.ceil

fun LicensePolicy.plan(
    standing: LicenseStanding,
    record: LicenseRecord,
    now: Double,
): PlanState? {
    fun edition(lease: LicenseLease): String? =
        lease.edition.ifEmpty { null }
    // Rounds a partial day up and clamps past times to zero: 1.5 days ahead gives 2, and two hours
    // ago gives 0.
    fun days(t: Double): Int = kotlin.math.max(0.0, ceil((t - now) / 86_400.0)).toInt()

    return when (standing) {
        LicenseStanding.NotRequired -> null
        is LicenseStanding.Trial ->
            PlanState.trial(standing.lease.expires, days(standing.lease.expires))
        is LicenseStanding.Licensed -> {
            val name = edition(standing.lease)
            PlanState.paid(
                name,
                standing.lease.expires,
                days(standing.lease.expires),
                standing.lease.mode == LicenseLeaseMode.Offline,
                false,
                standing.lease.updates(now),
            )
        }
        is LicenseStanding.Grace -> {
            val name = edition(standing.lease)
            PlanState.paid(
                name,
                standing.until,
                days(standing.until),
                standing.lease.mode == LicenseLeaseMode.Offline,
                true,
                standing.lease.updates(now),
            )
        }
        is LicenseStanding.Unlicensed -> {
            val reason = freeReason(standing.lease, standing.refusal)
            // The trial counts as requested only when an email is stored too, which turns a Never
            // reason into CheckNow.
            PlanState.free(reason, record.email != null && record.trialRequested)
        }
    }
}

fun LicensePolicy.freeReason(lease: LicenseLease?, refusal: LicenseRefusal?): FreeReason =
    when (refusal) {
        LicenseRefusal.Revoked -> FreeReason.Revoked
        LicenseRefusal.NotActive -> FreeReason.Deactivated
        LicenseRefusal.Expired -> FreeReason.Expired
        LicenseRefusal.TrialUsed -> FreeReason.TrialUsed
        LicenseRefusal.TrialEnded -> FreeReason.TrialEnded
        else -> when {
            lease == null -> FreeReason.Never
            lease.mode == LicenseLeaseMode.Trial -> FreeReason.TrialEnded
            else -> FreeReason.Expired
        }
    }
