/*
 * Holds one event-log record as the device reports it and derives two views from it: the severity
 * group, which HikvisionLogKind.ofDevice resolves from the major token, and a spaced form of the
 * minor token, which readable builds.
 */
package com.melvinor.watchpost.core

data class HikvisionLogEntry(
    val id: Int,
    val time: Double,
    val major: String,
    val minor: String,
    val subject: String,
    val user: String,
    val address: String,
    val text: String,
) {
    /** Grouped severity, decoded from the device's major token. */
    val kind: HikvisionLogKind? get() = HikvisionLogKind.ofDevice(major)

    /** The event with spacing restored. */
    val readableMinor: String get() = readable(minor)

    companion object {
        /**
         * Restores spacing to camelCase, PascalCase and snake_case.
         * Multi-letter acronyms (`HDMI`) stay intact.
         */
        internal fun readable(word: String): String {
            // Starting with one empty word keeps words.last() defined. Spaces and underscores open
            // a new word only when the current one is non-empty, so leading or repeated separators
            // add nothing.
            val words = mutableListOf("")
            for (i in word.indices) {
                val c = word[i]
                when {
                    c == ' ' || c == '_' -> if (words.last().isNotEmpty()) words.add("")
                    i > 0 && c.isUpperCase() && words.last().isNotEmpty() -> {
                        val previous = word[i - 1]
                        val next = word.getOrNull(i + 1)
                        if (previous.isLowerCase() || previous.isDigit() || (previous.isUpperCase() && next?.isLowerCase() == true)) {
                            words.add("")
                            words[words.size - 1] = c.toString()
                        } else words[words.size - 1] += c
                    }
                    else -> words[words.size - 1] = words.last() + c
                }
            }
            return words.filter { it.isNotEmpty() }.mapIndexed { i, part ->
                when {
                    // Keep multi-letter acronyms intact; decapitalise ordinary words.
                    part.uppercase() == part && part.length > 1 -> part
                    // Only the first word is capitalised, so "userLogin" becomes "User login" and
                    // "HDMIInput" becomes "HDMI input".
                    i == 0 -> part.take(1).uppercase() + part.drop(1).lowercase()
                    else -> part.lowercase()
                }
            }.joinToString(" ")
        }
    }
}
