package com.melvinor.watchpost.core

/** A device's account rules, read from its security capabilities. */
data class HikvisionAccountPolicy(
    val maxUsers: Int = 32,
    /** Set when the capabilities report `isSupportUserCheck` as true. */
    val needsLoginPassword: Boolean = false,
) {
    companion object {
        /**
         * A missing or non-numeric `supportUserNums` falls back to 32. Only the exact text `true`
         * sets the flag.
         */
        fun parse(capabilities: XMLTree) = HikvisionAccountPolicy(
            capabilities.text("supportUserNums")?.toIntOrNull() ?: 32,
            capabilities.text("isSupportUserCheck") == "true",
        )
    }
}
