package com.melvinor.watchpost.core

/// The relay for this route over `via`, or null when `via` is missing or isn't
/// the hub this route was seen on.
fun SiteRoute.hubRelay(via: Hub?, token: String): HubRelay? {
    if (via == null) return null
    if (via.id != hubID) return null
    // Passes each network's `seen` value, in the route's network order.
    return via.relay(token, networks.map { it.seen })
}
