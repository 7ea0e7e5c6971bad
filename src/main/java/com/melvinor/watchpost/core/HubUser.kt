package com.melvinor.watchpost.core

/// A user identity on the hub account, with the time it was added.
data class HubUser(
    val name: String,
    val added: Int = 0,
) {
    companion object {
        /// Non-empty, at most 40 characters (low surrogates not counted), no
        /// surrounding whitespace, no ASCII control characters, no path separators.
        fun isValid(name: String): Boolean {
            if (name.isEmpty()) return false
            var scalarCount = 0
            for (ch in name) {
                // A surrogate pair is counted once, through its high half, so one emoji counts as
                // 1.
                if (!ch.isLowSurrogate()) scalarCount += 1 // count non-surrogate code units
            }
            if (scalarCount > 40) return false
            // Names with leading or trailing whitespace are rejected, not trimmed.
            if (name != name.trim()) return false
            for (ch in name) {
                val code = ch.code
                if (code < 0x20 || code == 0x7f) return false
                if (ch == '/' || ch == '\\') return false
            }
            return true
        }

        /// Returns null on a wrong type or a missing name; `added` defaults to 0
        /// when absent.
        fun of(json: JSONValue): HubUser? {
            return HubUser(
                name = json["name"]?.string ?: return null,
                added = json.present("added")?.let { it.int ?: return null } ?: 0,
            )
        }
    }
}
