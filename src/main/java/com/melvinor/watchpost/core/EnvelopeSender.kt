package com.melvinor.watchpost.core

/**
 * Sender identity: parses / serializes `{name, email}`.
 */
data class EnvelopeSender(
    val name: String,
    val email: String,
) {
    val json: JSONValue
        get() = JSONValue.obj("name" to name, "email" to email)

    companion object {
        /** Parses `{name, email}` into a sender. */
        fun of(json: JSONValue): EnvelopeSender? {
            // If either field is absent or has no string value, the result is null; a partial
            // sender is never built.
            val name = json["name"]?.string ?: return null
            val email = json["email"]?.string ?: return null
            return EnvelopeSender(name, email)
        }
    }
}
