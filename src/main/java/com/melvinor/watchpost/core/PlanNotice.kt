/*
 * Describes a notice by its kind and optional day values, and builds a key from them.
 */
package com.melvinor.watchpost.core

data class PlanNotice(
    val kind: Kind,
    val days: Int? = null,
    val endDay: Int? = null,
) {
    enum class Kind(val raw: String) {
        Welcome("welcome"),
        TrialEnding("trialEnding"),
        TrialEnded("trialEnded"),
        LeaseEnding("leaseEnding"),
        UpdatesEnding("updatesEnding"),
        ServerSilent("serverSilent"),
        Revoked("revoked"),
        Deactivated("deactivated"),
    }

    /**
     * Null parts are dropped, so TrialEnding with days 3 gives "trialEnding:3", and with no days
     * it gives "trialEnding".
     */
    val key: String get() = listOfNotNull(kind.raw, days, endDay).joinToString(":")
}
