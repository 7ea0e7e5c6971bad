package com.melvinor.watchpost.core

/**
 * Decides which plan notice, if any, a `PlanState` calls for; at most one per state.
 */
object PlanNoticeRule {

    /** Days before the trial ends at which a notice is due. */
    val trialThresholds: List<Int> = listOf(7, 3, 1)

    /** Days before an offline lease ends at which a notice is due. */
    val leaseThresholds: List<Int> = listOf(30, 7)

    /** Days before updates end at which a notice is due. */
    val updatesThresholds: List<Int> = listOf(30, 7)

    /** The notice for `plan`, unless its key is already in `shown`. */
    fun notice(plan: PlanState, shown: Set<String>): PlanNotice? {
        val n = notice(plan)
        // A state whose notice was already shown yields nothing. No lower-priority notice is tried
        // instead.
        return if (n != null && n.key !in shown) n else null
    }

    /**
     * What `shown` still holds for `plan`.
     *
     * The Revoked and Deactivated keys are dropped once the plan is no longer in that
     * state, so the notice can show again if the state comes back.
     */
    fun retained(shown: Set<String>, plan: PlanState?): Set<String> {
        // With no plan, both keys are dropped as well. For example, a Paid plan with shown
        // {Revoked, Welcome} keeps only Welcome.
        val revoked = if (plan?.freeReason == FreeReason.Revoked) shown else shown - PlanNotice(PlanNotice.Kind.Revoked).key
        val deactivated = if (plan?.freeReason == FreeReason.Deactivated) revoked else revoked - PlanNotice(PlanNotice.Kind.Deactivated).key
        return deactivated
    }

    /** The notice the state calls for, regardless of what was already shown. */
    private fun notice(plan: PlanState): PlanNotice? = when (plan.tier) {
        LicenseTier.Free -> when (plan.freeReason) {
            // A Free plan with no reason calls for no notice.
            null -> null
            // Welcome is not retired by `retained`, so it shows only once.
            FreeReason.Never -> if (plan.nextAction == PlanAction.StartTrial) PlanNotice(PlanNotice.Kind.Welcome) else null
            FreeReason.TrialUsed, FreeReason.Expired -> null
            FreeReason.TrialEnded -> PlanNotice(PlanNotice.Kind.TrialEnded)
            FreeReason.Revoked -> PlanNotice(PlanNotice.Kind.Revoked)
            FreeReason.Deactivated -> PlanNotice(PlanNotice.Kind.Deactivated)
        }
        // Picks the tightest threshold reached. For example, 5 days left gives 7, 2 gives 3, 0 or
        // fewer gives 1, and 10 gives none.
        LicenseTier.Trial -> plan.daysLeft?.let { days ->
            nearest(trialThresholds, days)?.let { PlanNotice(PlanNotice.Kind.TrialEnding, it) }
        }
        LicenseTier.Paid -> plan.daysLeft?.let { days ->
            val endsAt = plan.endsAt
            // A Paid plan without an end time gets no notice, even when its updates are ending.
            if (endsAt == null) {
                null
            } else {
                // The lease notice counts from the plan's own days left, and applies only to
                // offline plans.
                val leaseNearest = if (plan.offline) nearest(leaseThresholds, days) else null
                val updates = plan.updates as? UpdatesState.Running
                val updatesNearest = updates?.let { nearest(updatesThresholds, it.daysLeft) }
                when {
                    // The order sets priority: lease ending beats the server warning, which beats
                    // updates ending. End days are whole days since the epoch, floored, so 172,800
                    // s is day 2.
                    leaseNearest != null -> PlanNotice(PlanNotice.Kind.LeaseEnding, leaseNearest, dayNumber(endsAt))
                    plan.warning -> PlanNotice(PlanNotice.Kind.ServerSilent, endDay = dayNumber(endsAt))
                    updates != null && updatesNearest != null ->
                        PlanNotice(PlanNotice.Kind.UpdatesEnding, updatesNearest, dayNumber(updates.until))
                    else -> null
                }
            }
        }
    }

    /** Whole days since the epoch for a time in seconds. */
    private fun dayNumber(time: Double): Int = kotlin.math.floor(time / 86_400.0).toInt()

    /** The smallest threshold not below `daysLeft`, `null` when `daysLeft` is above all of them. */
    private fun nearest(thresholds: List<Int>, daysLeft: Int): Int? =
        thresholds.filter { daysLeft <= it }.minOrNull()
}
