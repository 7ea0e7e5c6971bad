/*
 * Envelope kinds, each with the string it writes as the wire kind.
 */
package com.melvinor.watchpost.core

enum class EnvelopeKind(val raw: String) {
    Invite("invite"),
    Package("package");

    companion object {
        fun of(raw: String): EnvelopeKind? = entries.firstOrNull { it.raw == raw }
    }
}
