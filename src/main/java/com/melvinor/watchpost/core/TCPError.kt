/*
 * Transport errors for device connections, each carrying its message text; fill() throws Closed
 * when a read returns no bytes, which readToEnd() treats as end of data.
 */
package com.melvinor.watchpost.core

/** Transport-layer errors. */
sealed class TCPError(message: String) : Exception(message) {
    class Refused(reason: String) : TCPError(reason)
    /**
     * connect() throws this when the hub relay gives no answer head in time, a non-HTTP answer, or
     * any answer other than OK.
     */
    class Failed(reason: String) : TCPError(reason)
    class Certificate(reason: String) : TCPError(reason)
    class LocalNetworkDenied : TCPError("no access to the local network")
    class Closed : TCPError("connection closed by peer")
}
