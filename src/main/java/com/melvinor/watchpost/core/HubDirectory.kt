package com.melvinor.watchpost.core

/**
 * Resolves a site's connection routes against the app's Hub list:
 *
 *  - [adopt] makes Hubs lazily, when a legacy route names a relay the Hub list doesn't know yet;
 *  - [merge] folds incoming Hubs into the list by ID, then by identity ([com.melvinor.watchpost.core.Hub.sameRelay]).
 */
object HubDirectory {

    /** The result of [adopt]: the re-homed sites, the (possibly extended) Hubs, and the
     * legacy-route-id → Hub-id map. */
    data class Adoption(
        val sites: List<DeviceSite>,
        val hubs: List<Hub>,
        val hubOfRoute: Map<String, String>
    )

    /** Adopt legacy [com.melvinor.watchpost.core.SiteRoute.legacyRelay] routes into Hubs, by [com.melvinor.watchpost.core.Hub.sameRelay] identity. `null` when
     * nothing needs adopting. Pure and idempotent. */
    fun adopt(sites: List<DeviceSite>, hubs: List<Hub>): Adoption? {
        /**
         * Only legacy routes need re-homing, so a list without any has nothing to adopt.
         */
        val needs = sites.any { it.routes.any { r -> r.legacyRelay != null } }
        /**
         * Adopted routes have their legacyRelay cleared, so a second call on the result returns
         * null here.
         */
        if (!needs) return null
        val working = hubs.toMutableList()
        val hubOfRoute = mutableMapOf<String, String>()
        val reHomed = sites.map { site ->
            site.copy(routes = site.routes.map { route ->
                val legacy = route.legacyRelay ?: return@map route
                val hub = Hub(host = legacy.host, port = legacy.port, certificateSHA256 = legacy.certificateSHA256)
                // Routes naming the same relay share one Hub: an existing or earlier-added match
                // wins over the fresh one.
                val existing = working.firstOrNull { it.sameRelay(hub) } ?: hub
                // Add each new Hub once, so later routes to the same relay find it through
                // sameRelay.
                if (working.none { it.id == existing.id }) working.add(existing)
                hubOfRoute[route.id] = existing.id
                route.copy(hubID = existing.id, legacyRelay = null)
            })
        }
        return Adoption(reHomed, working, hubOfRoute)
    }

    /** Merge [incoming] Hubs into [hubs] by identity, keyed by incoming Hub ID. By ID first (an exact
     * re-import), then by [com.melvinor.watchpost.core.Hub.sameRelay] relay identity; a new Hub is
     * added. Existing Hubs are not mutated. */
    fun merge(incoming: List<Hub>, hubs: List<Hub>): Pair<List<Hub>, Map<String, String>> {
        val merged = hubs.toMutableList()
        val idMap = mutableMapOf<String, String>()
        for (new in incoming) {
            // An ID match wins over a relay match, so an exact re-import maps to itself even if
            // relay identity differs.
            val existing = merged.firstOrNull { it.id == new.id }
                ?: merged.firstOrNull { it.sameRelay(new) }
            if (existing != null) {
                // The existing Hub is kept as it is, and the incoming Hub's fields are dropped.
                idMap[new.id] = existing.id
                continue
            }
            // Once added, a Hub can absorb later incoming duplicates, so repeats within incoming
            // collapse onto the first.
            merged.add(new)
            idMap[new.id] = new.id
        }
        return merged to idMap
    }

    /** The Hubs a set of [sites] actually uses, in the order of [hubs]. */
    fun used(sites: List<DeviceSite>, hubs: List<Hub>): List<Hub> {
        // Routes without a hubID are skipped, and the set drops repeats.
        val ids = sites.flatMap { it.routes }.mapNotNull { it.hubID }.toSet()
        return hubs.filter { it.id in ids }
    }

    /** The sites that route through [hub]. */
    fun sites(hub: Hub, sites: List<DeviceSite>): List<DeviceSite> =
        sites.filter { site -> site.routes.any { it.hubID == hub.id } }

    /** The sites with no route through [hub]. */
    fun unconnected(hub: Hub, sites: List<DeviceSite>): List<DeviceSite> =
        sites.filterNot { site -> site.routes.any { it.hubID == hub.id } }
}
