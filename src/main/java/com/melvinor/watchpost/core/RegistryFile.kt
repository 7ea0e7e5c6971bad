/*
 * Holds the whole registry document and converts it both to and from JSON bytes and to and from a
 * RegistryState. A load runs decode to turn bytes into a RegistryFile, and reading state then
 * drops the preferences and hub admins. A save takes the other path: of rebuilds a file from a
 * state plus those two maps, and encode writes version 2 JSON. Any caller that leaves out
 * preferences or hubAdmins when calling of saves them as empty maps.
 */
package com.melvinor.watchpost.core

/** The whole on-disk registry document. */
data class RegistryFile(
    val devices: List<DeviceRecord> = emptyList(),
    val passwords: Map<String, String> = emptyMap(),
    val preferences: Map<String, JSONValue> = emptyMap(),
    val sites: List<DeviceSite> = emptyList(),
    val hubs: List<Hub> = emptyList(),
    val accounts: List<ExchangeAccount> = emptyList(),
    val liveSets: List<LiveSet> = emptyList(),
    val routeTokens: Map<String, String> = emptyMap(),
    val tunnelKeys: Map<String, String> = emptyMap(),
    val planImages: Map<String, PlanPicture> = emptyMap(),
    val snapshots: Map<String, List<ExchangeSnapshot>> = emptyMap(),
    val hubAdmins: Map<String, String> = emptyMap(),
) {
    /** The registry contents without preferences and hub admins, which are passed separately by whoever saves. */
    val state: RegistryState
        get() = RegistryState(
            devices, sites, hubs, accounts, liveSets, passwords, routeTokens, tunnelKeys,
            planImages, snapshots,
        )

    /** Serializes the document as version 2 JSON, UTF-8 encoded. */
    fun encode(): ByteArray = JSONValue.obj(
        "version" to 2,
        "devices" to devices.map { it.json },
        "passwords" to passwords,
        "preferences" to JSONValue.Object(preferences),
        "sites" to sites.map { it.json },
        "hubs" to hubs.map { it.json },
        "accounts" to accounts.map { it.json },
        "liveSets" to liveSets.map { it.json },
        "routeTokens" to routeTokens,
        "tunnelKeys" to tunnelKeys,
        "planImages" to planImages.mapValues { it.value.json },
        "snapshots" to snapshots.mapValues { (_, v) -> v.map { it.json } },
        "hubAdmins" to hubAdmins,
    ).jsonString.encodeToByteArray()

    /**
     * Holds the builder from a state and the JSON decoder, along with a shared helper that reads
     * string maps.
     */
    companion object {
        /** Build a document around a state + the values the caller didn't load. */
        fun of(
            state: RegistryState,
            preferences: Map<String, JSONValue> = emptyMap(),
            hubAdmins: Map<String, String> = emptyMap(),
        ): RegistryFile = RegistryFile(
            devices = state.devices,
            passwords = state.passwords,
            preferences = preferences,
            sites = state.sites,
            hubs = state.hubs,
            accounts = state.accounts,
            liveSets = state.liveSets,
            routeTokens = state.routeTokens,
            tunnelKeys = state.tunnelKeys,
            planImages = state.planImages,
            snapshots = state.snapshots,
            hubAdmins = hubAdmins,
        )

        // Keeps only the entries whose value is a JSON string, so {"a":"x","b":3} becomes
        // {"a":"x"}. A missing value or one that is not an object gives an empty map.
        private fun strings(json: JSONValue?): Map<String, String> =
            json?.obj?.mapNotNull { (k, v) -> v.string?.let { k to it } }?.toMap() ?: emptyMap()

        /** Parses a document; returns null when the JSON is invalid or has no "devices" array. */
        fun decode(bytes: ByteArray): RegistryFile? {
            // Bytes that do not parse make the whole decode return null.
            val root = JSONValue.parse(bytes) ?: return null
            // Only "devices" is required, so a missing or non-array value rejects the document.
            // Single entries that DeviceRecord.of rejects are just dropped.
            val devices = root["devices"]?.array?.mapNotNull { DeviceRecord.of(it) } ?: return null
            // The "version" field is never read. Every section except devices falls back to empty,
            // and invalid entries are skipped. Snapshot keys are kept even when all their entries
            // are dropped, which leaves an empty list. Password and hub admin keys are normalized
            // through uuidOf, and the raw key is kept when uuidOf gives null. If two keys
            // normalize to the same value, mapKeys keeps the later one.
            return RegistryFile(
                devices = devices,
                passwords = strings(root["passwords"]).mapKeys { uuidOf(it.key) ?: it.key },
                preferences = root["preferences"]?.obj ?: emptyMap(),
                sites = (root["sites"]?.array ?: emptyList()).mapNotNull { DeviceSite.of(it) },
                hubs = (root["hubs"]?.array ?: emptyList()).mapNotNull { Hub.of(it) },
                accounts = (root["accounts"]?.array ?: emptyList()).mapNotNull { ExchangeAccount.of(it) },
                liveSets = (root["liveSets"]?.array ?: emptyList()).mapNotNull { LiveSet.of(it) },
                routeTokens = strings(root["routeTokens"]),
                tunnelKeys = strings(root["tunnelKeys"]),
                planImages = (root["planImages"]?.obj ?: emptyMap()).mapNotNull { (k, v) ->
                    PlanPicture.of(v)?.let { k to it }
                }.toMap(),
                snapshots = (root["snapshots"]?.obj ?: emptyMap())
                    .mapValues { (_, v) -> (v.array ?: emptyList()).mapNotNull { ExchangeSnapshot.of(it) } },
                hubAdmins = strings(root["hubAdmins"]).mapKeys { uuidOf(it.key) ?: it.key },
            )
        }
    }
}
