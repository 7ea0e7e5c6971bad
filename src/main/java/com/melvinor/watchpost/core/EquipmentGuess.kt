package com.melvinor.watchpost.core

import java.io.IOException

/**
 * What was inferred about the thing at an address.
 *
 * Identity is best-effort and every field is optional.
 */
data class EquipmentGuess(
    val brand: String?,
    val model: String?,
    val kind: com.melvinor.watchpost.core.DeviceKind?,
    /** How to reach the thing: its management ports. */
    val interfaces: List<com.melvinor.watchpost.core.DeviceInterface>,
    /** A human line for the row: "TP-Link TL-WR841N", "MikroTik", the page title, the manufacturer. */
    val title: String?,
) {
    companion object {
        /** The ports worth answering for.
         *  80/443/8080/8443 - a web UI, plain or TLS, at either of the usual ports.
         *  22      - SSH.
         *  8291    - MikroTik Winbox.
         */
        val ports: List<Int> = listOf(80, 443, 8080, 8443, 22, 8291)

        /**
         * What a port is worth, as an interface you could log into: the scheme and the port it
         * answers on, or `null` for a port that isn't a management one.
         */
        fun interfaceFor(port: Int): com.melvinor.watchpost.core.DeviceInterface? = when (port) {
            80, 8080 -> com.melvinor.watchpost.core.DeviceInterface(com.melvinor.watchpost.core.DeviceInterface.Scheme.Http, port)
            443, 8443 -> com.melvinor.watchpost.core.DeviceInterface(com.melvinor.watchpost.core.DeviceInterface.Scheme.Https, port)
            22 -> com.melvinor.watchpost.core.DeviceInterface(com.melvinor.watchpost.core.DeviceInterface.Scheme.Ssh, port)
            8291 -> com.melvinor.watchpost.core.DeviceInterface(com.melvinor.watchpost.core.DeviceInterface.Scheme.Winbox, port)
            else -> null
        }

        /**
         * Everything open in [openPorts] that's worth offering to log into, web before terminal
         * before Winbox, and by port within a kind so a UI on both 80 and 8080 lists 80 first.
         */
        fun interfaces(openPorts: List<Int>): List<com.melvinor.watchpost.core.DeviceInterface> {
            val order = listOf(
                com.melvinor.watchpost.core.DeviceInterface.Scheme.Http,
                com.melvinor.watchpost.core.DeviceInterface.Scheme.Https,
                com.melvinor.watchpost.core.DeviceInterface.Scheme.Ssh,
                com.melvinor.watchpost.core.DeviceInterface.Scheme.Winbox,
            )
            // Orders by the scheme's place in order, then by port; a scheme absent from order maps
            // to 9 and sorts last. Ports with no interface are dropped and repeats are kept, so
            // [8443, 22, 8080, 80] gives Http 80, Http 8080, Https 8443, Ssh 22.
            return openPorts.sorted().mapNotNull { interfaceFor(it) }.sortedWith(
                compareBy(
                    { order.indexOf(it.scheme).let { i -> if (i < 0) 9 else i } },
                    { it.port },
                )
            )
        }

        /** Model-number prefixes and the kind of device each one names. */
        internal val modelPrefixes: List<Pair<String, com.melvinor.watchpost.core.DeviceKind>> = listOf(
            "TL-WR" to com.melvinor.watchpost.core.DeviceKind.Router, "ARCHER" to com.melvinor.watchpost.core.DeviceKind.Router,
            "DECO" to com.melvinor.watchpost.core.DeviceKind.Router, "TL-MR" to com.melvinor.watchpost.core.DeviceKind.Router,
            "TL-SG" to com.melvinor.watchpost.core.DeviceKind.NetworkSwitch, "TL-SF" to com.melvinor.watchpost.core.DeviceKind.NetworkSwitch,
            "TL-SL" to com.melvinor.watchpost.core.DeviceKind.NetworkSwitch, "TL-SX" to com.melvinor.watchpost.core.DeviceKind.NetworkSwitch,
            "DGS-" to com.melvinor.watchpost.core.DeviceKind.NetworkSwitch, "DES-" to com.melvinor.watchpost.core.DeviceKind.NetworkSwitch,
            "DMS-" to com.melvinor.watchpost.core.DeviceKind.NetworkSwitch, "TL-WA" to com.melvinor.watchpost.core.DeviceKind.Bridge,
            "TL-WBS" to com.melvinor.watchpost.core.DeviceKind.Bridge, "CPE" to com.melvinor.watchpost.core.DeviceKind.Bridge,
            "EAP" to com.melvinor.watchpost.core.DeviceKind.Bridge,
        )

        /**
         * Order matters: the first rule with a matching needle wins, so the Ubiquiti rules that
         * fix a kind come before the generic one that leaves it null.
         */
        internal val rules: List<Rule> = listOf(
            Rule(listOf("routeros", "mikrotik", "rosssh", "routerboard"), "MikroTik", com.melvinor.watchpost.core.DeviceKind.Router),
            Rule(listOf("keenetic"), "Keenetic", com.melvinor.watchpost.core.DeviceKind.Router),
            Rule(listOf("openwrt", "luci"), "OpenWrt", com.melvinor.watchpost.core.DeviceKind.Router),
            Rule(listOf("airos", "airmax"), "Ubiquiti", com.melvinor.watchpost.core.DeviceKind.Bridge),
            Rule(listOf("edgeos", "edgerouter"), "Ubiquiti", com.melvinor.watchpost.core.DeviceKind.Router),
            Rule(listOf("unifi", "ubiquiti"), "Ubiquiti", null),
            Rule(listOf("cambium", "epmp", "cnpilot"), "Cambium Networks", com.melvinor.watchpost.core.DeviceKind.Bridge),
            Rule(listOf("mimosa"), "Mimosa", com.melvinor.watchpost.core.DeviceKind.Bridge),
            Rule(listOf("tp-link", "tplink"), "TP-Link", null),
            Rule(listOf("mercusys"), "Mercusys", com.melvinor.watchpost.core.DeviceKind.Router),
            Rule(listOf("tenda"), "Tenda", com.melvinor.watchpost.core.DeviceKind.Router),
            Rule(listOf("netis"), "Netis", com.melvinor.watchpost.core.DeviceKind.Router),
            Rule(listOf("asuswrt"), "ASUS", com.melvinor.watchpost.core.DeviceKind.Router),
            Rule(listOf("netgear"), "Netgear", null),
            Rule(listOf("ruijie"), "Ruijie", null),
            Rule(listOf("d-link", "dlink"), "D-Link", null),
            Rule(listOf("cisco"), "Cisco", null),
            Rule(listOf("powerchute", "smart-ups", "apc"), "APC", com.melvinor.watchpost.core.DeviceKind.Ups),
            Rule(listOf("cyberpower"), "CyberPower", com.melvinor.watchpost.core.DeviceKind.Ups),
            Rule(listOf("eaton"), "Eaton", null),
        )

        /** Splits at every separator character, keeping empty pieces. */
        private fun splitWhere(s: String, predicate: (Char) -> Boolean): List<String> =
            buildList {
                // The final add keeps the tail, so "a,,b" splits into a, an empty piece and b, and
                // "" gives one empty piece.
                var current = StringBuilder()
                for (c in s) {
                    if (predicate(c)) {
                        add(current.toString()); current = StringBuilder()
                    } else current.append(c)
                }
                add(current.toString())
            }

        /**
         * Hyphens stay inside tokens so a model name survives whole: "TL-WR841N/v13 (EU)" gives
         * TL-WR841N, v13 and EU.
         */
        private fun tokens(s: String): List<String> = splitWhere(s) { !it.isLetterOrDigit() && it != '-' }
            .filter { it.isNotEmpty() }

        internal fun words(s: String): Set<String> = tokens(s.lowercase()).toSet()

        /** Needles of up to four characters must be a whole word; longer ones may match anywhere. */
        internal fun matches(needle: String, text: String, words: Set<String>): Boolean =
            if (needle.length <= 4) needle in words else text.contains(needle)

        /**
         * Whether [token] starts with [prefix] followed by nothing, a digit or `-`, i.e. reads as
         * a model name.
         */
        internal fun hasModelPrefix(token: String, prefix: String): Boolean {
            if (!token.startsWith(prefix)) return false
            // The next character must be absent, a digit or '-', so EAP225 and ARCHER-C7 qualify
            // but EAPOL does not.
            val next = token.getOrNull(prefix.length)
            return next == null || next.isDigit() || next == '-'
        }

        /**
         * Reads the signals it was handed, strongest first.
         */
        @Throws(IOException::class)
        fun guess(
            openPorts: List<Int>,
            brand: String? = null,
            model: String? = null,
            server: String? = null,
            webTitle: String? = null,
            realm: String? = null,
            ssh: String? = null,
            hints: List<String> = emptyList(),
            mac: String? = null,
        ): EquipmentGuess {
            // The raw text serves the longer substring needles and its word set the short
            // whole-word ones; both come from one lowercased join that includes the caller's own
            // brand and model.
            val fingerprint = (listOfNotNull(server, webTitle, realm, ssh, model, brand) + hints)
                .joinToString(" ").lowercase()
            val haystack = words(fingerprint)

            // An open Winbox port means MikroTik; otherwise the first matching rule decides.
            var resolvedBrand: Pair<String, com.melvinor.watchpost.core.DeviceKind?>? =
                if (8291 in openPorts) Pair("MikroTik", com.melvinor.watchpost.core.DeviceKind.Router) else null
            if (resolvedBrand == null) rules.firstOrNull { rule -> rule.needles.any { matches(it, fingerprint, haystack) } }
                ?.let { resolvedBrand = Pair(it.brand, it.kind) }
            var kind = resolvedBrand?.second
            // Brand precedence: a Winbox port or matched rule, then the caller's brand, then MAC
            // vendor lookups, NetworkOUI before CameraOUI.
            val resolvedOrNull: String? = resolvedBrand?.first
                ?: brand
                ?: mac?.let { NetworkOUI.brand(it) ?: CameraOUI.brand(it) }

            // Model tokens precede web-title tokens, so a prefix in the model field wins when both
            // name one.
            val candidates = listOfNotNull(model, webTitle)
                .flatMap { tokens(it.uppercase()) }

            // Model prefixes only fill in a kind; the first candidate matching any prefix, tried
            // in modelPrefixes order, decides.
            if (kind == null || resolvedBrand?.first == "TP-Link") {
                // This model is a (prefix, kind) pair that shadows the parameter only inside this
                // block; the title below uses the caller's model string.
                val model = candidates.firstNotNullOfOrNull { candidate ->
                    modelPrefixes.firstOrNull { (prefix, _) -> hasModelPrefix(candidate, prefix) }
                }
                if (model != null) kind = model.second
            }

            // Last-resort keywords, checked in this order: "switch" and "access point" match
            // anywhere in the text, the rest only as whole words, so "router switch" gives
            // NetworkSwitch.
            if (kind == null) kind = when {
                "switch" in fingerprint -> com.melvinor.watchpost.core.DeviceKind.NetworkSwitch
                "router" in haystack || "gateway" in haystack -> com.melvinor.watchpost.core.DeviceKind.Router
                "ups" in haystack -> com.melvinor.watchpost.core.DeviceKind.Ups
                "access point" in fingerprint || "cpe" in haystack -> com.melvinor.watchpost.core.DeviceKind.Bridge
                else -> null
            }

            // Empty brand or model strings are dropped so the joined title has no stray spaces.
            val titleParts = listOfNotNull(resolvedOrNull, model).filter { it.isNotEmpty() }

            // A model that already names the brand stands alone; otherwise brand plus model; then
            // the web title, prefixed with the brand unless it contains it; with no brand, the
            // first hint after its first colon, so "os: RouterOS 7" gives "RouterOS 7" and a hint
            // without a colon is used whole.
            fun titleFrom(): String? = when {
                model != null && resolvedOrNull != null &&
                        model.lowercase().contains(resolvedOrNull.lowercase()) ->
                    model
                titleParts.isNotEmpty() && model != null -> titleParts.joinToString(" ")
                !webTitle.isNullOrEmpty() ->
                    if (resolvedOrNull != null) {
                        if (webTitle.lowercase().contains(resolvedOrNull.lowercase())) webTitle
                        else "$resolvedOrNull · $webTitle"
                    } else webTitle
                resolvedOrNull == null -> hints.firstOrNull()
                    ?.split(":", limit = 2)?.last()?.trim()
                else -> resolvedOrNull
            }

            return EquipmentGuess(
                brand = resolvedOrNull,
                model = model,
                kind = kind,
                interfaces = interfaces(openPorts),
                title = titleFrom(),
            )
        }
    }

    /**
     * What one rule says: if any needle is in the text the rule applies.
     */
    internal class Rule(val needles: List<String>, val brand: String, val kind: com.melvinor.watchpost.core.DeviceKind?)
}

/**
 * Best-effort equipment label for a fingerprinted device.
 *
 * Delegates to [EquipmentGuess.guess] passing in all relevant fields
 * of the fingerprint.
 */
@get:Throws(IOException::class)
val DeviceFingerprint.equipment: EquipmentGuess
    get() {
        return EquipmentGuess.guess(
            openPorts = this.openPorts,
            brand = this.brand,
            model = this.model,
            server = this.server,
            webTitle = this.webTitle,
            realm = this.realm,
            ssh = this.sshBanner,
            hints = this.hints,
            mac = this.mac,
        )
    }

/** A known brand vendor, or any interface other than plain web, marks a video device. */
val DeviceFingerprint.isVideoDevice: Boolean
    get() {
        if (brandVendor != null) return true
        // Every interface kind except Web counts as video, so any kind added to the enum later
        // counts as video too.
        val videoKinds = DeviceFingerprint.Kind.entries.toSet() - DeviceFingerprint.Kind.Web
        return interfaces.any { it.kind in videoKinds }
    }

/**
 * Video sources count directly; otherwise the fingerprint decides, and
 * without one any known camera port does.
 */
val DiscoveredDevice.isVideo: Boolean
    get() {
        if (sources.any {
                it == DiscoveredDevice.Source.Xiongmai || it == DiscoveredDevice.Source.Sadp ||
                    it == DiscoveredDevice.Source.Onvif
            }
        ) return true
        // A fingerprint settles the answer even when it says no; camera ports are then not
        // consulted.
        fingerprint?.let { return it.isVideoDevice }
        // This port check is reached only when there is no fingerprint.
        return openPorts.any { it in DeviceDiscovery.cameraPorts }
    }

/**
 * Uses the fingerprint's guess when there is one, and falls back to
 * [EquipmentGuess.guess] with just the open ports and MAC if the
 * fingerprint is null.
 */
@get:Throws(IOException::class)
val DiscoveredDevice.equipment: EquipmentGuess
    get() = fingerprint?.equipment ?: EquipmentGuess.guess(openPorts = openPorts, mac = mac)
