package com.melvinor.watchpost.core

/**
 * A site: its routes, an optional fixed path, a place (address and/or
 * location) and its plans.
 */
data class DeviceSite(
    val id: String = newUUID(),
    val name: String,
    val routes: List<SiteRoute> = emptyList(),
    val fixedPath: SitePath? = null,
    val address: String = "",
    val location: GeoPoint? = null,
    val plans: List<SitePlan> = emptyList(),
) {
    /** Whether the site describes a place at all. */
    val hasPlace: Boolean get() = address.isNotEmpty() || location != null

    /** The value subtree; an empty address or plan list is left out. */
    val json: JSONValue
        get() = JSONValue.compact(
            "id" to id,
            "name" to name,
            "routes" to routes.map { it.json },
            "fixedPath" to fixedPath?.text,
            "address" to address.takeIf { it.isNotEmpty() },
            "location" to location?.json,
            "plans" to plans.takeIf { it.isNotEmpty() }
                ?.map { plan -> plan.json },
        )

    companion object {
        /**
         * Decode a site value subtree — an absent routes section
         * decodes to no entries, but a present one must be a valid
         * array of valid entries. Plans are lenient: a missing or
         * unreadable plan list decodes to no plans.
         */
        fun of(json: JSONValue): DeviceSite? {
            // A missing or non-UUID id, or a missing name, rejects the whole site.
            val id = json["id"]?.uuid ?: return null
            val name = json["name"]?.string ?: return null
            val routeValues = json.present("routes")
            val routes = if (routeValues != null) {
                routeValues.array?.map {
                    // This return exits of(), so one unreadable route rejects the whole site, not
                    // just that entry.
                    SiteRoute.of(it) ?: return null
                } ?: return null
            } else {
                emptyList()
            }
            // A fixedPath string that SitePath.of can't read becomes no fixed path, not a rejected
            // site.
            val fixedPath = json["fixedPath"]?.string?.let {
                SitePath.of(it)
            }
            // A missing address reads as empty, matching json, which leaves an empty address out.
            val address = json["address"]?.string.orEmpty()
            val location = json.present("location")?.let {
                GeoPoint.of(it)
            }
            val planValues = json["plans"]?.array
            val plans = planValues
                ?.let { values -> values.map { SitePlan.of(it) ?: return@let null } } ?: emptyList()
            return DeviceSite(
                id = id,
                name = name,
                routes = routes,
                fixedPath = fixedPath,
                address = address,
                location = location,
                plans = plans,
            )
        }
    }
}
