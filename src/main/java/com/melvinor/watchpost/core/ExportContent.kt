package com.melvinor.watchpost.core

/**
 * What an export carries: which sites, Hubs, accounts and route passwords go out, and in
 * what form for each audience. Pure and free of Android.
 */
object ExportContent {

  /**
   * Sites as an audience receives them.
   *
   * A person gets every site with each of its routes marked as received; the
   * owner gets the sites unchanged.
   */
  fun sites(sites: List<DeviceSite>, audience: ExportAudience): List<DeviceSite> =
    when (audience) {
      is ExportAudience.Person -> sites.map { site ->
        site.copy(
          routes = site.routes.map { it.copy(received = true) },
        )
      }
      else -> sites
    }

  /** The sites with their address, location and places cleared. */
  fun withoutPlaces(sites: List<DeviceSite>): List<DeviceSite> =
    sites.map { it.copy(address = "", location = null, plans = emptyList()) }

  /**
   * The passwords an export carries, as route ID to secret; an empty map comes back as null.
   *
   * For the owner, nothing unless passwords are wanted; otherwise the tokens of the routes
   * over a Hub, and the non-empty keys of every route. For a person, only the non-empty
   * passwords from [personal] for routes over a Hub, and no keys.
   */
  fun routeSecrets(
    sites: List<DeviceSite>,
    audience: ExportAudience,
    passwords: Boolean,
    token: (routeID: String) -> String,
    key: (routeID: String) -> String,
    personal: Map<String, String> = emptyMap(),
  ): Pair<Map<String, String>?, Map<String, String>?> {
    // Routes of every site are pooled, so a route ID that appears on two sites keeps only the
    // later one's secret in each map.
    val routes = sites.flatMap { it.routes }
    val hubRoutes = routes.filter { it.viaHub }
    // For the owner, tokens come only from routes over a Hub, while keys come from every route.
    if (audience == ExportAudience.Owner) {
      // When passwords are not wanted, the owner gets neither map, not two empty ones.
      if (!passwords) return null to null
      val tokens = hubRoutes
        .associate { route -> route.id to token(route.id) }
        .takeIf { it.isNotEmpty() }
      // Empty keys are dropped, so a route without a key is absent from the map rather than mapped
      // to "".
      val keys = routes
        .map { route -> route.id to key(route.id) }
        .filter { it.second.isNotEmpty() }
        .toMap()
        .takeIf { it.isNotEmpty() }
      return tokens to keys
    }
    // Only Owner and Person are handled; any other audience throws rather than exporting secrets.
    if (audience !is ExportAudience.Person) throw NoWhenBranchMatchedException()
    // A person carries only their own passwords, never the owner's.
    val own = hubRoutes
      .mapNotNull { route -> personal[route.id]?.takeIf { it.isNotEmpty() }?.let { route.id to it } }
      .toMap()
      .takeIf { it.isNotEmpty() }
    // A person never receives keys; the second map is always null here.
    return own to null
  }

  /**
   * Every site when [whole]; otherwise the sites the devices sit on, plus those in [picked].
   */
  fun sites(
    all: List<DeviceSite>,
    devices: List<ExchangeDevice>,
    whole: Boolean,
    picked: Set<String> = emptySet(),
  ): List<DeviceSite> {
    if (whole) return all
    // A picked site counts even with no devices on it; devices without a site add nothing.
    // Example: devices on "a", "a" and none, with picked {"c"}, give {"a", "c"}.
    val used = devices.mapNotNull { it.siteID }.toSet() + picked
    return all.filter { it.id in used }
  }

  /** Every Hub when [whole]; otherwise only the Hubs the sites use. */
  fun hubs(all: List<Hub>, sites: List<DeviceSite>, whole: Boolean): List<Hub> =
    if (whole) all else HubDirectory.used(sites, all)

  /** Every account when [whole]; otherwise only the accounts the devices belong to. */
  fun accounts(all: List<ExchangeAccount>, devices: List<ExchangeDevice>, whole: Boolean): List<ExchangeAccount> =
    if (whole) all else {
      // Devices without an account add nothing, so the result can be empty.
      val wanted = devices.mapNotNull { it.accountID }.toSet()
      all.filter { it.id in wanted }
    }
}
