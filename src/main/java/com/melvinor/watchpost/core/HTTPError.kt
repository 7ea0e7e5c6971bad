package com.melvinor.watchpost.core

/** Transport error of the HTTP camera. */
sealed class HTTPError(message: String) : Exception(message) {
    /**
     * Both carry fixed messages, so callers distinguish the cases by subclass.
     */
    class Timeout : HTTPError("the device doesn’t answer")
    class BadResponse : HTTPError("unexpected answer")
}
