package com.melvinor.watchpost.core

/** The next plan action offered to the user. */
enum class PlanAction(val raw: String) {
    /**
     * The raw strings are camelCase and separate from the case names.
     */
    StartTrial("startTrial"),
    Buy("buy"),
    Renew("renew"),
    CheckNow("checkNow"),
    Manage("manage"),
    None("none")
}
