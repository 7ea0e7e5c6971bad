/*
 * Pairs each reason with its raw string, and of looks a constant up by that raw value.
 */
package com.melvinor.watchpost.core

enum class FreeReason(val raw: String) {
    Never("never"),
    TrialEnded("trialEnded"),
    TrialUsed("trialUsed"),
    Expired("expired"),
    Revoked("revoked"),
    Deactivated("deactivated"),
    ;

    companion object {
        /**
         * Matching is case-sensitive, and unknown strings yield null.
         */
        fun of(raw: String): FreeReason? = entries.find { it.raw == raw }
    }
}
