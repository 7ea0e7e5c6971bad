/*
 * Resolves a site route to a hub relay through the device store; the store's nullable answer
 * passes through unchanged.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.HubRelay
import com.melvinor.watchpost.core.SiteRoute

class ApplyRoutesRelay(
    private val store: DeviceStore,
) {
    operator fun invoke(route: SiteRoute): HubRelay? = store.relay(route)
}
