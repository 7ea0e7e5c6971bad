package com.melvinor.watchpost.core

/**
 * What the license center keeps across launches: the lease text as the server sent it (checked
 * again on every use), the signed-in email, whether a trial was asked for or a resume refused,
 * the last refusal word and when the server last answered.
 */
data class LicenseRecord(
    val lease: String? = null,
    val email: String? = null,
    val trialRequested: Boolean = false,
    val trialResumed: Boolean = false,
    val refusalText: String? = null,
    /** Seconds since the epoch of the last answer, or null when none came yet. */
    val checkedAt: Double? = null,
) {
    /** Nulls and false flags are left out, and [of] reads their absence back as the same. */
    val json: JSONValue
        get() = JSONValue.compact(
            "lease" to lease,
            "email" to email,
            "trialRequested" to trialRequested.takeIf { it },
            "trialResumed" to trialResumed.takeIf { it },
            "refusalText" to refusalText,
            "checkedAt" to checkedAt,
        )

    companion object {
        /** Null when the value is not an object or a present field has the wrong type. */
        fun of(json: JSONValue): LicenseRecord? {
            if (json !is JSONValue.Object) return null
            return LicenseRecord(
                lease = json.present("lease")?.let { it.string ?: return null },
                email = json.present("email")?.let { it.string ?: return null },
                trialRequested = json.present("trialRequested")?.let { it.bool ?: return null } ?: false,
                trialResumed = json.present("trialResumed")?.let { it.bool ?: return null } ?: false,
                refusalText = json.present("refusalText")?.let { it.string ?: return null },
                checkedAt = json.present("checkedAt")?.let { it.double ?: return null },
            )
        }
    }
}
