/*
 * Holds a snapshot of the registry and converts it to and from JSON. The companion's invoke builds
 * an export from live data and picks the lowest format version its contents need. It also turns
 * empty plan-image and set collections into null. The json property writes the snapshot out with
 * created shifted to a 2001 reference. Reading goes through of, which shifts the timestamp back.
 * It returns null when any required field, or any optional field that is present, fails to decode.
 */
package com.melvinor.watchpost.core

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * A snapshot of the registry in its export format, serialised as JSON.
 */
data class RegistryExport(
    /** Format version: the lowest one able to carry the contents, chosen in [Companion.invoke]. */
    val version: Int,
    /** Seconds since 1970; written to JSON as seconds since 2001. */
    val created: Double,
    val origin: String,
    val sites: List<DeviceSite>,
    val hubs: List<Hub>? = null,
    val devices: List<ExchangeDevice>,
    val routeTokens: Map<String, String>? = null,
    val tunnelKeys: Map<String, String>? = null,
    val accounts: List<ExchangeAccount>? = null,
    val person: String? = null,
    val planImages: Map<String, PlanPicture>? = null,
    val sets: List<LiveSet>? = null,
) {
    /** Total snapshots across all devices. */
    val snapshotCount: Int get() = devices.sumOf { it.snapshots.size }

    /** Whether any device or site carries place information. */
    val hasPlaces: Boolean get() =
        devices.any { it.place != null || it.channelPlaces != null }
            || sites.any(DeviceSite::hasPlace) || sites.any { it.plans.isNotEmpty() }

    /**
     * True when the export carries secrets: a device or account password, or a route-token or
     * tunnel-key map. An empty map still counts, because only null means absent.
     */
    val hasPasswords: Boolean get() = devices.any { it.password != null }
        || accounts.orEmpty().any { it.password != null } || routeTokens != null || tunnelKeys != null

    /**
     * Null optional fields are passed to JSONValue.compact as null. planImages is flattened into
     * one alternating id, picture array, which of splits back into pairs.
     */
    val json: JSONValue get() = JSONValue.compact(
        "version" to version,
        // 978307200 seconds lie between 1970 and 2001.
        "created" to created - REFERENCE_DATE,
        "origin" to origin,
        "sites" to sites.map(DeviceSite::json),
        "hubs" to hubs?.map(Hub::json),
        "devices" to devices.map(ExchangeDevice::json),
        "routeTokens" to routeTokens,
        "tunnelKeys" to tunnelKeys,
        "accounts" to accounts?.map(ExchangeAccount::json),
        "person" to person,
        "planImages" to planImages?.flatMap { (id, picture) -> listOf(JSONValue.Text(id), picture.json) },
        "sets" to sets?.map(LiveSet::json),
    )

    companion object {
        // The highest version invoke can choose, reached only when live sets are present.
        const val CURRENT_VERSION = 12

        operator fun invoke(
            created: Double = currentTime(),
            origin: String,
            sites: List<DeviceSite>,
            hubs: List<Hub>? = null,
            devices: List<ExchangeDevice>,
            routeTokens: Map<String, String>? = null,
            tunnelKeys: Map<String, String>? = null,
            accounts: List<ExchangeAccount>? = null,
            person: String? = null,
            planImages: Map<String, PlanPicture>? = null,
            sets: List<LiveSet>? = null,
        ): RegistryExport {
            // Null and empty sets are treated alike here, both for choosing the version and for
            // the stored value.
            val liveSets = sets ?: emptyList()

            // The lowest format version that can carry everything in this export.
            val version = when {
                // The checks run from the newest feature down, and the first match wins. An export
                // with both plan images and live sets gets 12, not 10.
                liveSets.isNotEmpty() -> 12
                sites.any {
                    // A route counts only if it has a tunnel whose firewall is something other
                    // than Devices. A route without a tunnel yields null, which does not equal
                    // true.
                    it.routes.any { route ->
                        route.tunnel?.let { tunnel -> tunnel.firewall != SiteTunnel.Firewall.Devices } == true
                    }
                } -> 11
                sites.any { it.plans.any { plan -> plan.image != null } } -> 10
                sites.any { it.plans.isNotEmpty() } -> 9
                devices.any { it.channelPlaces != null } -> 8
                devices.any { it.place != null } || sites.any(DeviceSite::hasPlace) -> 7
                devices.any { it.vendor == Vendor.Generic } ||
                    sites.any { it.routes.any { route -> route.tunnel?.routerAdmin == true } } -> 6
                sites.any { it.routes.any(SiteRoute::hasSeveralNetworks) } -> 5
                else -> 4
            }
            // Empty planImages and sets are stored as null, the same as when they were never
            // given.
            return RegistryExport(version, created, origin, sites, hubs, devices, routeTokens,
                tunnelKeys, accounts, person, planImages?.takeIf { it.isNotEmpty() },
                liveSets.takeIf { it.isNotEmpty() })
        }

        /** Decodes an export; null when any field is missing or malformed. */
        fun of(json: JSONValue): RegistryExport? {
            val version = json["version"]?.int ?: return null
            // Converts seconds since 2001 back to seconds since 1970; a stored 0 becomes
            // 978307200.
            val created = (json["created"]?.double ?: return null) + REFERENCE_DATE
            // Each return null inside these inline map and associate lambdas is a non-local
            // return. It leaves of entirely, so one bad element rejects the whole export rather
            // than being skipped.
            return RegistryExport(
                version = version,
                created = created,
                origin = json["origin"]?.string ?: return null,
                sites = (json["sites"]?.array ?: return null).map { DeviceSite.of(it) ?: return null },
                hubs = json.present("hubs")?.run { array?.map { Hub.of(it) ?: return null } ?: return null },
                devices = (json["devices"]?.array ?: return null).map {
                    ExchangeDevice.of(it) ?: return null
                },
                routeTokens = json.present("routeTokens")?.run { strings() ?: return null },
                tunnelKeys = json.present("tunnelKeys")?.run { strings() ?: return null },
                accounts = json.present("accounts")?.run { array?.map { ExchangeAccount.of(it) ?: return null } ?: return null },
                person = json.present("person")?.run { string ?: return null },
                planImages = json.present("planImages")?.let { node ->
                    val pairs = node.array ?: return null
                    // An odd length leaves an id without a picture, so for example a three-element
                    // array is refused.
                    if (pairs.size % 2 != 0) return null
                    // Each pair must read as an id through uuid and as a picture through
                    // PlanPicture.of; if either fails, of returns null.
                    pairs.chunked(2).associate { (id, picture) ->
                        (id.uuid ?: return null) to (PlanPicture.of(picture) ?: return null)
                    }
                },
                // A corrupt entry refuses the whole import rather than losing one row.
                sets = json.present("sets")?.run { array?.map { LiveSet.of(it) ?: return null } ?: return null },
            )
        }

        /** An object of strings, refusing any value that is not a string. */
        private fun JSONValue.strings(): Map<String, String>? =
            obj?.run { mapValues { (_, value) -> value.string ?: return null } }

        // Gives seconds since 1970 with a fractional millisecond part; for example, 1500 ms
        // becomes 1.5. The kotlin.time Clock requires this opt-in.
        @OptIn(ExperimentalTime::class)
        private fun currentTime(): Double = Clock.System.now().toEpochMilliseconds() / 1000.0
    }
}
