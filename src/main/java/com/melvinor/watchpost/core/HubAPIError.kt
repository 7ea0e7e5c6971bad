/*
 * The failures HubAPI raises, each with a fixed message. Unexpected keeps the status: 0 for an
 * answer that is not HTTP, 200 for a body that will not decode. Refused carries the hub's error
 * text.
 */
package com.melvinor.watchpost.core

sealed class HubAPIError(message: String) : Exception(message) {
    class BadToken : HubAPIError("the hub doesn't know the admin token")
    class NoAPI : HubAPIError("the relay has no API")
    class Certificate : HubAPIError("the hub shows another certificate")
    class Unreachable : HubAPIError("no answer from the hub")
    class AgentDown : HubAPIError("the hub's agent is not running")
    /** No such site on this hub. */
    class NoSite : HubAPIError("no such site on the hub")
    class NoUsers : HubAPIError("the relay has no personal tokens")
    class Unexpected(val status: Int) : HubAPIError("unexpected answer ($status)")
    /** The relay's own words. */
    class Refused(val reason: String) : HubAPIError(reason)
}
