package com.melvinor.watchpost.core

/** Log severity group, surfaced by the device as a free-form `major` token. */
enum class HikvisionLogKind(val rawValue: String) {
    Alarm("Alarm"),
    Exception("Exception"),
    Operation("Operation"),
    /**
     * rawValue keeps the device's own spelling, so it differs from the case name.
     */
    Information("Infomation");

    companion object {
        /** Resolves the device's `major` token; unrecognised values yield `null`. */
        fun ofDevice(word: String): HikvisionLogKind? = when (word.lowercase()) {
            "alarm" -> Alarm
            "exception" -> Exception
            "operation" -> Operation
            // Both the device spelling "Infomation" and the correct one are accepted.
            "infomation", "information" -> Information
            else -> null
        }
    }
}
