package com.melvinor.watchpost.core

/**
 * Sealed, so a when over these cases can be exhaustive without an else branch.
 */
sealed class DVRIPError(message: String) : Exception(message) {
    data class ConnectionFailed(val reason: String) : DVRIPError("connection failed: $reason")
    data class LoginFailed(val code: Int, val reason: String) :
        DVRIPError("login failed ($code): $reason")

    /** A call came back with a non-success return code. */
    data class Failure(val code: Int, val name: String) :
        DVRIPError("$name: ${DVRIPClient.describe(code)} (Ret=$code)")

    data class BadResponse(val reason: String) : DVRIPError("bad response: $reason")
    /**
     * A plain class rather than a data class, so two Timeout instances never compare equal.
     */
    class Timeout : DVRIPError("timeout")
    class Closed : DVRIPError("connection closed")

    /** The device returned nothing for the named request. */
    data class NoData(val name: String) : DVRIPError("the device sent no data for $name")
}
