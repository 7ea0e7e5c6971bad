package com.melvinor.watchpost.core

/**
 * One route to the site: a gate on one network — directly addressable, or reached through a hub —
 * plus the tunnel that maps the addresses it advertises to what that gate really routes.
 */
data class SiteRoute(
    val id: String = newUUID(),
    /**
     * The hub everything routes through, or null for a gate on a directly addressable network.
     */
    val hubID: String? = null,
    /**
     * Subnet of the gate's *primary* LAN, CIDR.
     */
    val network: String,

    /**
     * How the gate's primary LAN is tunnelled to the app, or null if it's reachable directly.
     */
    val tunnel: SiteTunnel? = null,

    /**
     * Older direct route, read from the `relay` key; never written back by [json].
     */
    val legacyRelay: Relay? = null,

    /**
     * Whether this route was received from elsewhere; written to [json] only when true.
     */
    val received: Boolean = false,
) {
    val viaHub: Boolean
        get() = hubID != null

    /**
     * Every gate LAN reached through this route, in listed order: [network] first (its [RouteNetwork.lan]
     * from [tunnel], null when there is none or it is empty), then [SiteTunnel.extra]s in order.
     * [address] falls back to the first of these.
     */
    val networks: List<RouteNetwork>
        get() = listOf(RouteNetwork(seen = network, lan = tunnel?.lan?.takeIf { it.isNotEmpty() })) +
                (tunnel?.extra ?: emptyList()).map { n -> RouteNetwork(seen = n.seen, lan = n.lan) }

    /**
     * This is true only with at least one extra network. The primary [network] alone counts as
     * one.
     */
    val hasSeveralNetworks: Boolean
        get() = !(tunnel?.extra.isNullOrEmpty())

    /**
     * The address to use for [of]: mapped through the seen range of the first of [networks] whose LAN
     * contains it, or of the first network when none does. Comes back as-is when it can't be mapped.
     */
    fun address(of: String): String {
        // Read [networks] once, since it builds a fresh list on every access.
        val all = networks
        // A LAN that is null or fails to parse never matches. [networks] always starts with the
        // primary entry, so all[0] exists.
        val n = all.firstOrNull { n ->
            n.lan?.let { IPv4Network(it) }?.contains(of) ?: false
        } ?: all[0]
        // If the seen range can't be parsed, the address comes back unchanged.
        return IPv4Network(n.seen)?.mapped(of) ?: of
    }

    enum class Problem {
        Network,
    }

    val problem: Problem?
        get() = when {
            // Only the primary [network] is checked. Tunnel LANs and extras are not validated
            // here.
            IPv4Network(network) == null -> Problem.Network
            else -> null
        }

    /**
     * [legacyRelay] is never written, so reading then writing loses the relay. A false [received]
     * is written as null, and [of] reads that back as false.
     */
    val json: JSONValue
        get() = JSONValue.compact(
            "id" to id,
            "hubID" to hubID,
            "network" to network,
            "tunnel" to tunnel?.json,
            "received" to (if (received) true else null),
        )

    companion object {
        // Optional keys must parse when present, or the route is rejected. A missing or
        // non-boolean [received] becomes false instead.
        fun of(json: JSONValue): SiteRoute? {
            val id = json.get("id")?.uuid ?: return null
            val hubID = json.present("hubID")?.let { it.uuid ?: return null }
            val network = json.get("network")?.string ?: return null
            val tunnel = json.present("tunnel")?.let { SiteTunnel.of(it) ?: return null }
            val legacyRelay = json.present("relay")?.let { Relay.of(it) ?: return null }
            return SiteRoute(
                id = id,
                hubID = hubID,
                network = network,
                tunnel = tunnel,
                legacyRelay = legacyRelay,
                received = json.get("received")?.bool ?: false,
            )
        }
    }

    /**
     * A direct relay endpoint for the site.
     */
    data class Relay(
        val host: String,
        val port: Int = 443,

        /**
         * SHA-256 of the relay's certificate; empty by default.
         */
        val certificateSHA256: String = "",
    ) {
        companion object {
            /**
             * Port and certificate are required here, even though the constructor has defaults for
             * them.
             */
            fun of(json: JSONValue): Relay? {
                val host = json.get("host")?.string ?: return null
                val port = json.get("port")?.int ?: return null
                val certificateSHA256 = json.get("certificateSHA256")?.string ?: return null
                return Relay(host = host, port = port, certificateSHA256 = certificateSHA256)
            }
        }
    }
}
