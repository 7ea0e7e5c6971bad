package com.melvinor.watchpost.core

/**
 * Everything a router that connects over a site tunnel needs: the commands for the hub and a
 * script to paste into the router's terminal.
 *
 * The script opens a WireGuard tunnel to the hub and lets in from it only the ports a camera
 * answers on, behind a watchpost address list. Every rule it adds carries the [MARK] comment, so
 * running it again, or the removal script, clears the earlier ones first. It moves its filter
 * rules in front of the router's own, and maps the networks the hub sees onto the local ones with
 * netmap.
 */
class SiteSetup(
    val siteName: String,
    val tunnel: SiteTunnel,
    devices: List<String>,
    /** Addresses of routers that the hub may reach for administration. */
    routers: List<String> = emptyList(),
    /** Private key of the router's end of the tunnel. */
    val privateKey: String,
    /** SHA-256 of the site token in lowercase hex, passed to the hub. */
    val tokenSHA256: String,
) {
    /** The given devices that lie in the tunnel's networks, each once, sorted by address. */
    val devices: List<String> = Companion.devices(devices, tunnel.networks.map { it.lan })

    /** The given routers that lie in the tunnel's networks, each once, sorted by address. */
    val routers: List<String> = Companion.devices(routers, tunnel.networks.map { it.lan })

    /**
     * The site name folded into Latin, its words joined by dashes and cut to 40 characters; the
     * site's name on the hub and part of the script's file name. Falls back to site-<number>.
     */
    val slug: String
        get() {
            val name = PlatformText.folded(latin(siteName))
                .split(nonSlug).filter(String::isNotEmpty).joinToString("-").take(40).trim('-')
            return name.ifEmpty { "site-${tunnel.number}" }
        }

    /** The site's name on the hub: the one it was registered under, or else the slug. */
    val hubName: String
        get() = tunnel.hubSite ?: slug

    /** The local networks as the hub sees them. */
    private val networks: List<String> get() = tunnel.networks.map { it.seen }

    /** The router's address in the tunnel. */
    private val address: String get() = SiteNumbering.routerAddress(tunnel.number)

    /** The terminal command for the hub that adds the site: its name, key, address, routes and token hash. */
    val hubCommand: String
        get() {
            val routes = networks.joinToString(" ") { "-network $it" }
            return "watchpost-relay site add -name $slug -key ${tunnel.routerKey} -address $address $routes -token-sha256 $tokenSHA256"
        }

    /** The terminal command for the hub that removes the site. */
    val hubRemoval: String get() = "watchpost-relay site remove -name $hubName"

    /** The RouterOS script that removes the site's tunnel and rules. It does not touch the rules administered by the user. */
    val routerOSRemoval: String
        get() = buildList {
            add("# Watchpost: removes the tunnel of the site and its firewall rules. RouterOS 7.")
            addAll(removal)
        }.joinToString("\n", postfix = "\n")

    /**
     * The addresses the router lets the hub reach: the devices themselves in the Devices mode,
     * otherwise the whole local networks.
     */
    internal val addressList: List<String>
        get() = if (tunnel.firewall == SiteTunnel.Firewall.Devices) {
            devices
        } else {
            tunnel.networks.mapNotNull { IPv4Network(it.lan)?.description }
        }

    /** Whether the devices are kept off the internet; only in the Devices mode. */
    internal val blocksInternet: Boolean
        get() = tunnel.blockInternet && tunnel.firewall == SiteTunnel.Firewall.Devices

    /**
     * The RouterOS 7 script to paste into the router's terminal. It first removes everything
     * marked with [MARK], so it can be run again.
     */
    val routerOSScript: String
        get() {
            val ports = devicePorts.joinToString(",")
            val mtu = tunnel.mtu
            // MSS that fits the tunnel: its MTU less the IP and TCP headers (40).
            val segment = mtu - 40
            val lines =
                mutableListOf(
                    "# Watchpost: site \"$slug\" (${tunnel.networks.joinToString(", ") { it.lan }}" +
                        "$hubHost. RouterOS 7.",
                    "# Paste into the terminal of the router," +
                        " or upload as a file and run: /import file-name=watchpost-$slug",
                    "# The hub sees the devices as ${networks.joinToString(", ")}." +
                        " Holds the private key of the tunnel: keep it to yourself.",
                )
            lines.addAll(removal)
            lines.addAll(
                listOf(
                    "/interface wireguard add name=wg-watchpost mtu=${tunnel.mtu} listen-port=13377" +
                        " private-key=\"$privateKey\" comment=\"$MARK\"",
                    "/interface wireguard peers add interface=wg-watchpost public-key=\"${tunnel.hubKey}\"" +
                        " endpoint-address=$hubHost endpoint-port=${tunnel.hubPort}" +
                        " allowed-address=10.77.0.1/32 persistent-keepalive=25s comment=\"$MARK\"",
                    "/ip address add address=$address/24 interface=wg-watchpost comment=\"$MARK\"",
                ),
            )
            // The address list the filter and NAT rules refer to.
            lines.addAll(addressList.map { "/ip firewall address-list add list=watchpost-devices address=$it comment=\"$MARK\"" })
            // Router administration only when asked for and there is a router to reach.
            val admin = tunnel.routerAdmin && routers.isNotEmpty()
            if (admin) {
                lines.addAll(routers.map { "/ip firewall address-list add list=watchpost-router address=$it comment=\"$MARK\"" })
            }
            if (blocksInternet) {
                lines.addAll(
                    listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16").map {
                        "/ip firewall address-list add list=watchpost-local address=$it comment=\"$MARK\""
                    },
                )
            }
            lines.addAll(
                // Maps each network as the hub sees it onto the local one.
                tunnel.networks.map { "/ip firewall nat add chain=dstnat in-interface=wg-watchpost" +
                    ' ' + "dst-address=${it.seen} action=netmap to-addresses=${it.lan}" +
                    ' ' + "comment=\"$MARK\"" },
            )
            lines.addAll(
                listOf(
                    // Traffic from the hub reaches the devices from the router's own address.
                    "/ip firewall nat add chain=srcnat src-address=10.77.0.0/24 dst-address-list=watchpost-devices" +
                        " action=masquerade comment=\"$MARK\"",
                    // Clamps the MSS of SYN packets in both directions to fit the tunnel.
                    "/ip firewall mangle add chain=forward in-interface=wg-watchpost protocol=tcp" +
                        " tcp-flags=syn tcp-mss=${mtu - 39}-65535 action=change-mss" +
                        " new-mss=$segment passthrough=yes comment=\"$MARK\"",
                    "/ip firewall mangle add chain=forward out-interface=wg-watchpost protocol=tcp" +
                        " tcp-flags=syn tcp-mss=${mtu - 39}-65535 action=change-mss" +
                        " new-mss=$segment passthrough=yes comment=\"$MARK\"",
                    // Remembers the first static filter rule, to move the watchpost rules in front of it.
                    "{",
                    ":local first [/ip firewall filter find where dynamic=no]",
                ),
            )
            if (tunnel.firewall != SiteTunnel.Firewall.Open) {
                // In the Open mode everything from the hub passes.
                lines.addAll(
                    listOf(
                        "/ip firewall filter add chain=forward in-interface=wg-watchpost connection-state=new" +
                            " protocol=tcp dst-address-list=watchpost-devices dst-port=$ports action=accept" +
                            " comment=\"$MARK\"",
                        "/ip firewall filter add chain=forward in-interface=wg-watchpost connection-state=new" +
                            " action=drop comment=\"$MARK\"",
                    ),
                )
            }
            if (admin) lines.add(
                "/ip firewall filter add chain=input in-interface=wg-watchpost connection-state=new" +
                    " protocol=tcp dst-address-list=watchpost-router dst-port=${routerPorts.joinToString(",")}" +
                    " action=accept comment=\"$MARK\"",
            )
            // Everything else from the tunnel to the router itself is dropped.
            lines.add(
                "/ip firewall filter add chain=input in-interface=wg-watchpost connection-state=new" +
                    " action=drop comment=\"$MARK\"",
            )
            if (blocksInternet) {
                lines.addAll(
                    listOf(
                        // Kept off the internet, the devices may still reach the local list and NTP.
                        "/ip firewall filter add chain=forward src-address-list=watchpost-devices" +
                            " dst-address-list=!watchpost-local connection-state=new protocol=udp dst-port=123" +
                            " action=accept comment=\"$MARK\"",
                        "/ip firewall filter add chain=forward src-address-list=watchpost-devices" +
                            " dst-address-list=!watchpost-local connection-state=new action=drop comment=\"$MARK\"",
                    ),
                )
            }
            // Puts the watchpost filter rules in front of the router's own.
            lines.addAll(
                listOf(
                    ":if ([:len \$first] > 0) do={ /ip firewall filter move" +
                        " [/ip firewall filter find comment=\"$MARK\"] destination=(\$first->0) }",
                    "}",
                ),
            )
            return lines.joinToString("\n", postfix = "\n")
        }

    /** The same tunnel as a plain WireGuard configuration. */
    val wireGuardConfig: String
        get() = """
        |[Interface]
        |PrivateKey = $privateKey
        |Address = $address/24
        |MTU = ${tunnel.mtu}
        |
        |[Peer]
        |PublicKey = ${tunnel.hubKey}
        |Endpoint = $hubHost:${tunnel.hubPort}
        |AllowedIPs = 10.77.0.1/32
        |PersistentKeepalive = 25
        |
        |
    """.trimMargin()

    /** Where the relay sits, as the router reaches it. */
    private val hubHost: String get() = tunnel.hubHost.trim()

    companion object {
        /** The comment on everything the script adds, by which the removal finds it. */
        const val MARK = "watchpost"

        /** The ports the hub may reach on the devices. */
        val devicePorts = listOf(80, 443, 554, 8000, 8899, 34567)

        /** The ports the hub may reach on the routers when router administration is on. */
        val routerPorts = listOf(80, 443)

        /** The /24 of the first device, or null if there is none. */
        fun lan(of: List<String>): String? = lans(of).firstOrNull()

        /** The /24 of each device in the order given, each once, at most 8. */
        fun lans(of: List<String>): List<String> = of.mapNotNull { IPv4Network("$it/24")?.description }
            .distinct().take(8)

        /** The hosts that lie in any of the given networks, each once, sorted by address. */
        fun devices(hosts: List<String>, inAny: List<String>): List<String> {
            val networks = inAny.mapNotNull { IPv4Network(it) }
            return hosts.filter { ip -> networks.any { it.contains(ip) } }.distinct()
                .sortedBy { IPv4Network("$it/32")?.address ?: 0u }
        }

        /** Convenience for the one-subnet case. */
        fun devices(hosts: List<String>, lan: String): List<String> {
            val network = IPv4Network(lan) ?: return emptyList()
            return hosts.filter(network::contains).distinct().sortedBy {
                IPv4Network("$it/32")?.address ?: 0u
            }
        }

        /** Commands that remove everything watchpost added, found by its comment. */
        private val removal = listOf(
            "/ip firewall filter",
            "/ip firewall mangle",
            "/ip firewall nat",
            "/ip firewall address-list",
            "/ip address",
            "/interface wireguard peers",
            "/interface wireguard",
        ).map { "$it remove [find comment=\"$MARK\"]" }

        private val nonSlug = Regex("[^a-z0-9]+")

        /** Latin spellings of Cyrillic letters, for the slug. */
        private val cyrillic = "".toList().zip(
            listOf(
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
            ),
        ).toMap()

        private fun latin(text: String) = buildString {
            for (char in text.lowercase()) append(cyrillic[char] ?: char)
        }
    }
}

/** Lowercase hex of the bytes. */
fun ByteArray.toHex(): String = joinToString("") {
    (it.toInt() and 0xFF).toString(16).padStart(2, '0')
}
