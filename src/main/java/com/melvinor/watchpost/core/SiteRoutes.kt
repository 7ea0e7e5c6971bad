package com.melvinor.watchpost.core

/** The site's route with the given [id], or null if it has none. */
fun DeviceSite.route(id: String): SiteRoute? = routes.firstOrNull { it.id == id }

/** The paths to try for a site, in order: directly first, then each route. */
val DeviceSite.paths: List<SitePath>
    get() = listOf(SitePath.Direct) + routes.map { SitePath.Route(it.id) }

/**
 * The chosen path, or null to let it be discovered. A chosen route that no longer exists
 * counts as no choice.
 */
val DeviceSite.validFixedPath: SitePath?
    get() {
        // A fixed Direct path is always kept; only a fixed route is checked against the site's
        // current routes.
        val chosen = fixedPath ?: return null
        return when (chosen) {
            is SitePath.Route -> chosen.takeIf { route(it.id) != null }
            else -> chosen
        }
    }

/**
 * The path to reach a site by right now: the chosen one if it's still valid, otherwise
 * the first in [paths] that's in [reachable], otherwise null.
 */
fun DeviceSite.path(reachable: Set<SitePath>): SitePath? {
    // A valid fixed path wins even when it is absent from reachable; reachability only matters
    // when nothing usable is chosen.
    validFixedPath?.let { return it }
    // Direct is listed first in paths, so it is preferred over any reachable route. An empty
    // reachable set gives null.
    return paths.firstOrNull { it in reachable }
}

/**
 * The address [of] as reached by [by]: the route's translated address if [by] is an
 * existing route that translates it, otherwise [of] unchanged.
 */
fun DeviceSite.address(of: String, by: SitePath): String =
    (by as? SitePath.Route)?.let { route(it.id) }?.address(of) ?: of
