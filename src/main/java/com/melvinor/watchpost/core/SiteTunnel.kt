package com.melvinor.watchpost.core

/** A site's tunnel to its hub, and the networks behind its router. */
data class SiteTunnel(
    val hubHost: String = "",
    val hubPort: Int = 0,
    val hubKey: String = "",
    /** The site's tunnel number, paired with [lan]. */
    val number: Int = 1,
    val lan: String = "",
    /** Additional networks behind the router, each with its own tunnel number. */
    val extra: List<SiteNetwork> = emptyList(),
    val routerKey: String = "",
    val router: Router = Router.RouterOS,
    val slowLink: Boolean = false,
    val blockInternet: Boolean = false,
    /** The hub site's LAN, if any. */
    val hubSite: String? = null,
    val routerAdmin: Boolean = false,
    /** What the client-to-client rule does. */
    val firewall: Firewall = Firewall.Devices,
) {
    enum class Router(val rawValue: String) {
        RouterOS("routerOS"), Other("other"),
    }

    /**
     * rawValue is the stored JSON form, so renaming one breaks saved tunnels.
     */
    enum class Firewall(val rawValue: String) {
        Devices("devices"),
        Network("network"),
        Open("open"),
    }

    /** The networks behind the router. */
    val networks: List<SiteNetwork> get() = listOf(SiteNetwork(lan, number)) + extra

    /** 1,420 on an ordinary link, 1,380 on a slow one. */
    val mtu: Int get() = if (slowLink) 1380 else 1420

    enum class Problem { HubAddress, HubKey, Lan, Number, Networks }

    /**
     * Null when valid; otherwise the first failing check in this order.
     */
    val problem: Problem?
        get() {
            val host = hubHost.trim()
            // A hub port of 0 counts as no address.
            if (host.isEmpty() || host.any { it.isWhitespace() } || hubPort == 0) return Problem.HubAddress
            if (!WireGuardKey.isKey(hubKey)) return Problem.HubKey
            val accepted = mutableListOf<IPv4Network>()
            val numbers = mutableSetOf<Int>()
            for (network in networks) {
                val lan = IPv4Network(network.lan)
                if (lan == null || lan.prefix != 24) return Problem.Lan
                // Each number must be in SiteNumbering.numbers and unused so far; add returns
                // false on a repeat.
                if (network.number !in SiteNumbering.numbers || !numbers.add(network.number)) return Problem.Number
                // Each network is compared only with those already accepted, so the main LAN is
                // always checked first.
                if (accepted.any { lan.overlaps(it) }) return Problem.Networks
                accepted += lan
            }
            // At most eight networks per site.
            if (networks.size > SiteNumbering.maxNetworks) return Problem.Networks
            return null
        }

    /**
     * routerAdmin false and firewall Devices are passed as null, and of() reads their absence back
     * as those same defaults.
     */
    val json: JSONValue
        get() = JSONValue.compact(
            "hubHost" to hubHost,
            "hubPort" to hubPort,
            "hubKey" to hubKey,
            "number" to number,
            "lan" to lan,
            // Left out when there are no extra networks.
            "extra" to extra.takeIf { it.isNotEmpty() }?.map { it.json },
            "routerKey" to routerKey,
            "router" to router.rawValue,
            "slowLink" to slowLink,
            "blockInternet" to blockInternet,
            "hubSite" to hubSite,
            "routerAdmin" to routerAdmin.takeIf { it },
            "firewall" to firewall.takeIf { it != Firewall.Devices }?.rawValue,
        )

    companion object {
        // A missing or mistyped required field returns null, and because map is inline, one
        // undecodable extra network fails the whole decode rather than being dropped.
        fun of(json: JSONValue): SiteTunnel? {
            return SiteTunnel(
            hubHost = json["hubHost"]?.string ?: return null,
            hubPort = json["hubPort"]?.int ?: return null,
            hubKey = json["hubKey"]?.string ?: return null,
            number = json["number"]?.int ?: return null,
            lan = json["lan"]?.string ?: return null,
            // Absent means a site with a single network.
            extra = json["extra"]?.array?.map { SiteNetwork.of(it) ?: return null } ?: emptyList(),
            routerKey = json["routerKey"]?.string ?: return null,
            router = Router.entries.firstOrNull { it.rawValue == json["router"]?.string } ?: return null,
            slowLink = json["slowLink"]?.bool ?: return null,
            blockInternet = json["blockInternet"]?.bool ?: return null,
            // Absent means no hub site.
            hubSite = json["hubSite"]?.string,
            routerAdmin = json["routerAdmin"]?.bool ?: false,
            // Absent means Devices; an unknown value fails the decode.
            firewall = json["firewall"]?.let { v ->
                Firewall.entries.firstOrNull { it.rawValue == v.string } ?: return null
            } ?: Firewall.Devices,
        )
        }
    }
}
