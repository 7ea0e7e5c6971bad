package com.melvinor.watchpost.core

/// A site's record as reported by a hub.
///
/// `handshake` is in unix seconds, 0 when the site never handshook. `networks`
/// and `numbers` fall back to the single `network` and `number` when absent.
data class HubSite(
    val name: String,
    val publicKey: String,
    val address: String,
    val network: String,
    val number: Int,
    val networks: List<String> = listOf(network),
    val numbers: List<Int> = listOf(number),
    val handshake: Int = 0,
    val users: List<HubUser> = emptyList(),
) {
    /**
     * Connected only after a real handshake that is under 190 seconds old, e.g. a handshake at
     * 1000 counts until now reaches 1190.
     */
    fun connected(now: Double = nowSeconds()): Boolean =
        handshake > 0 && now - handshake < 190

    /// The device site this hub site belongs to, or null when none matches.
    /// Primary: the site with a route whose tunnel's routerKey is this site's
    /// publicKey. Fallback: a site routed over `hub` whose tunnel names this
    /// hub site.
    fun owner(sites: List<DeviceSite>, hub: Hub): DeviceSite? {
        // A routerKey match always wins, even when a fallback match sits earlier in `sites`.
        sites.firstOrNull { s -> s.routes.any { it.tunnel?.routerKey == publicKey } }?.let { return it }
        return sites.firstOrNull { s ->
            s.routes.any { it.hubID == hub.id && it.tunnel?.hubSite == name }
        }
    }

    /// Returns null on a wrong type or a missing required field.
    companion object {
        /**
         * A present list with any element of the wrong type rejects the whole site. `handshake` is
         * required here although the constructor defaults it to 0.
         */
        fun of(json: JSONValue): HubSite? {
            // Read before the others because the `networks` and `numbers` fallbacks need them.
            val network = json["network"]?.string ?: return null
            val netNumber = json["number"]?.int ?: return null
            return HubSite(
                name = json["name"]?.string ?: return null,
                publicKey = json["publicKey"]?.string ?: return null,
                address = json["address"]?.string ?: return null,
                network = network,
                number = netNumber,
                networks = json.present("networks")
                    ?.let { value -> (value.array ?: return null).map { it.string ?: return null } }
                    ?: listOf(network),
                // Falls back to the single `number` when absent.
                numbers = json.present("numbers")
                    ?.let { value -> (value.array ?: return null).map { it.int ?: return null } }
                    ?: listOf(netNumber),
                handshake = json["handshake"]?.int ?: return null,
                users = json.present("users")
                    ?.let { value -> (value.array ?: return null).map { HubUser.of(it) ?: return null } }
                    ?: emptyList(),
            )
        }
    }
}
