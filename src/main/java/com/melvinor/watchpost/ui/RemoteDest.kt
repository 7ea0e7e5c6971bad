/*
 * Closed set of four remote destinations, each carrying only the hub or string it needs.
 */
package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.Hub

sealed interface RemoteDest {
    data object Hubs : RemoteDest
    data class HubDetail(val hub: String) : RemoteDest
    /**
     * Hub may be null, and done defaults to a no-op that still counts in data-class equality.
     */
    data class HubForm(val hub: Hub?, val done: (Hub) -> Unit = {}) : RemoteDest
    data class Site(val site: String) : RemoteDest
}
