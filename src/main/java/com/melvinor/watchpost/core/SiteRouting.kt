package com.melvinor.watchpost.core

/**
 * Helpers for comparing the networks of [SiteRoute]s and rewriting hosts in URLs.
 */
object SiteRouting {

    /**
     * Whether [a] and [b] count as being on the same network: either one's address
     * unknown, or the same address, literally.
     */
    fun sameNetwork(a: String?, b: String?): Boolean = a == null || b == null || a == b

    /**
     * The sites other than [site] that have a route with a network overlapping one of
     * [route]'s networks.
     */
    fun overlapping(route: SiteRoute, site: String, sites: List<DeviceSite>): List<DeviceSite> {
        val routeNetworks = route.networks.mapNotNull { IPv4Network(it.seen) }
        // If none of the route's networks parse, nothing can overlap, so no sites are scanned.
        if (routeNetworks.isEmpty()) return emptyList()
        return sites.filter { candidate ->
            candidate.id != site && candidate.routes.any { candidateRoute ->
                candidateRoute.networks.any { network ->
                    val parsed = IPv4Network(network.seen) ?: return@any false
                    routeNetworks.any { it.overlaps(parsed) }
                }
            }
        }
    }

    /**
     * Swaps [url]'s host component for whatever [host] maps it to, leaving scheme, port,
     * path, userinfo, and query alone.
     */
    fun replacingHost(url: String, host: (String) -> String): String {
        // Without "://" there is no authority to find, so the URL is returned as is and host is
        // never called.
        val schemeEnd = url.indexOf("://").takeIf { it >= 0 } ?: return url
        // The authority starts right after the scheme separator.
        val start = schemeEnd + "://".length

        // Authority [start, authorityEnd) - up to the path or query.
        var authorityEnd = start
        while (authorityEnd < url.length && url[authorityEnd] != '/' && url[authorityEnd] != '?') {
            authorityEnd++
        }

        // Host start, after userinfo.
        var hostStart = url.lastIndexOf('@', authorityEnd - 1).let { if (it >= start) it + 1 else start }
        // Bracketed IPv6 hosts are left alone.
        if (url.startsWith("[", hostStart)) return url

        // Past host and to the port.
        var hostEnd = hostStart
        // The host stops at the first ':', so any port stays in the tail that is kept.
        while (hostEnd < authorityEnd && url[hostEnd] != ':') hostEnd++

        val current = url.substring(hostStart, hostEnd)
        val mapped = host(current)
        if (mapped == current) return url

        return url.substring(0, hostStart) + mapped + url.substring(hostEnd)
    }

}
