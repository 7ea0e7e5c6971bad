/*
 * A sealed hierarchy of ONVIF failures, so a `when` over its subclasses can be exhaustive; each
 * subclass builds its exception message from a fixed text or its own fields.
 */
package com.melvinor.watchpost.core

/** Any failure talking to an ONVIF Profile S device. */
sealed class ONVIFError(message: String) : Exception(message) {
    class Unauthorized : ONVIFError("unauthorized (check credentials)") {
        /**
         * Equality goes by type alone, so any two instances are equal, and the constant hash code
         * keeps this consistent.
         */
        override fun equals(other: Any?): Boolean = other is Unauthorized

        override fun hashCode(): Int = 1
    }
    data class Http(val status: Int, val action: String) : ONVIFError("ONVIF $status $action")
    class NoProfiles : ONVIFError("the device has no video profiles")
    data class BadResponse(val action: String) : ONVIFError("unexpected answer: $action")
    data class Fault(val why: String) : ONVIFError("the device refused the request ($why)")
}
