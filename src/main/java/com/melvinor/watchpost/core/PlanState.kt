/*
 * Builds the immutable plan summary: tier, the reason a plan is free, edition, end time, days
 * left, warning and offline flags, update window, next action and urgency. The companion builders
 * free, trial and paid choose the action and urgency from their inputs. Urgency comes from
 * comparing days left with an urgent cutoff and a soon cutoff, using the constants below. sample
 * parses a colon-separated spec into a state whose end times are relative to now, and returns null
 * for any malformed spec.
 */
package com.melvinor.watchpost.core

data class PlanState(
    val tier: LicenseTier,
    val freeReason: FreeReason? = null,
    val edition: String? = null,
    val endsAt: Double? = null,
    val daysLeft: Int? = null,
    val warning: Boolean = false,
    val offline: Boolean = false,
    val updates: UpdatesState? = null,
    val nextAction: PlanAction,
    val urgency: PlanUrgency = PlanUrgency.Calm,
) {
    /**
     * Uppercases only the first character, so "pro" becomes "Pro"; an empty edition gives ""
     * rather than null.
     */
    val editionTitle: String?
        get() = edition?.let { it.take(1).uppercase() + it.drop(1) }

    val updatesUrgency: PlanUrgency
        get() {
            // Only a running update window can raise this urgency; a null or any other updates
            // state stays Calm.
            val u = updates as? UpdatesState.Running ?: return PlanUrgency.Calm
            // With 20 days left this gives Soon, since 20 is at most 30 but above 7.
            return urgency(u.daysLeft, UPDATES_SOON, UPDATES_URGENT)
        }

    companion object {
        internal fun free(reason: FreeReason, requested: Boolean = false): PlanState {
            val action = when (reason) {
                // When requested is true the user is told to check now instead of being offered a
                // trial again.
                FreeReason.Never -> if (requested) PlanAction.CheckNow else PlanAction.StartTrial
                FreeReason.TrialUsed, FreeReason.TrialEnded, FreeReason.Expired -> PlanAction.Buy
                FreeReason.Revoked, FreeReason.Deactivated -> PlanAction.Manage
            }
            return PlanState(LicenseTier.Free, freeReason = reason, nextAction = action)
        }

        internal fun trial(endsAt: Double, daysLeft: Int): PlanState = PlanState(
            tier = LicenseTier.Trial,
            endsAt = endsAt,
            daysLeft = daysLeft,
            nextAction = PlanAction.Buy,
            urgency = urgency(daysLeft, TRIAL_SOON, TRIAL_URGENT),
        )

        internal fun paid(
            edition: String?,
            endsAt: Double,
            daysLeft: Int,
            offline: Boolean,
            grace: Boolean,
            updates: UpdatesState? = null,
        ): PlanState {
            // A grace state always carries a warning and Urgent urgency; offline leases are told
            // to renew, online ones to check now.
            if (grace) {
                return PlanState(
                    tier = LicenseTier.Paid, edition = edition, endsAt = endsAt, daysLeft = daysLeft,
                    warning = true, offline = offline, updates = updates,
                    nextAction = if (offline) PlanAction.Renew else PlanAction.CheckNow,
                    urgency = PlanUrgency.Urgent,
                )
            }
            return PlanState(
                tier = LicenseTier.Paid, edition = edition, endsAt = endsAt, daysLeft = daysLeft,
                offline = offline, updates = updates,
                nextAction = if (offline && daysLeft <= OFFLINE_SOON) PlanAction.Renew else PlanAction.Manage,
                urgency = if (offline) urgency(daysLeft, OFFLINE_SOON, OFFLINE_URGENT) else PlanUrgency.Calm,
            )
        }

        /**
         * Both cutoffs are inclusive and urgent is tested first, so with cutoffs 30 and 7, day 7
         * is Urgent and day 8 is Soon.
         */
        private fun urgency(days: Int, soon: Int, urgent: Int): PlanUrgency = when {
            days <= urgent -> PlanUrgency.Urgent
            days <= soon -> PlanUrgency.Soon
            else -> PlanUrgency.Calm
        }

        const val TRIAL_SOON = 7
        const val TRIAL_URGENT = 1
        const val OFFLINE_SOON = 30
        const val OFFLINE_URGENT = 7
        const val UPDATES_SOON = 30
        const val UPDATES_URGENT = 7

        /**
         * Accepts "free[:reason]", "trial[:days]", "paid[:edition[:state[:days]]]" and "revoked";
         * extra parts, an unknown reason or state, or non-numeric or negative days all give null.
         */
        fun sample(spec: String, now: Double = nowSeconds()): PlanState? {
            // Timestamp the given number of days away from now.
            fun end(days: Int) = now + days * 86_400.0

            val c = spec.split(":")
            return when (c[0]) {
                "free" -> {
                    if (c.size > 2) null
                    else if (c.size == 1) free(FreeReason.Never)
                    else FreeReason.of(c[1])?.let { free(it) }
                }
                "trial" -> {
                    if (c.size > 2) null
                    else {
                        // "trial" uses 20 days and "trial:3" gives 3 days with Soon urgency;
                        // "trial:-1" returns null.
                        val days = (if (c.size == 2) c[1].toIntOrNull() else 20)?.takeIf { it >= 0 } ?: return null
                        trial(end(days), days)
                    }
                }
                "paid" -> {
                    if (c.size > 4) return null
                    // An empty edition part counts as none, so "paid::offline" has no edition.
                    val ed = if (c.size >= 2 && c[1].isNotEmpty()) c[1] else null
                    val st = if (c.size >= 3) c[2] else ""
                    if (st !in listOf("", "grace", "offline", "updates", "stale")) return null
                    val defDays = when (st) {
                        "grace" -> 9; "offline" -> 200; "updates" -> 200; "stale" -> 40; else -> 25
                    }
                    val days = (if (c.size == 4) c[3].toIntOrNull() else defDays)?.takeIf { it >= 0 } ?: return null
                    // For these states the paid lease is fixed at 25 days online; days instead
                    // sets the update window, which is still running that many days ahead or ended
                    // that many days ago.
                    if (st == "updates" || st == "stale") {
                        val state: UpdatesState = if (st == "updates")
                            UpdatesState.Running(end(days), days)
                        else
                            UpdatesState.Ended(end(-days))
                        return paid(ed, end(25), 25, offline = false, grace = false, updates = state)
                    }
                    paid(ed, end(days), days, offline = st == "offline", grace = st == "grace")
                }
                "revoked" -> if (c.size == 1) free(FreeReason.Revoked) else null
                else -> null
            }
        }
    }
}
