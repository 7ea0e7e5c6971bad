package com.melvinor.watchpost.core

/**
 * The address allocation, the whole of it on one page: the hub owns `10.77.0.1` in the tunnel
 * network `10.77.0.0/24`, the router of site number `n` sits at `10.77.0.{n+1}`, and site number
 * `n` owns network `10.77.{n}.0/24`.
 */
object SiteNumbering {
    const val tunnelNetwork = "10.77.0.0/24"

    const val hubAddress = "10.77.0.1"

    const val maxNetworks = 8

    val numbers = 1..253

    fun routerAddress(number: Int): String = "10.77.0.${number + 1}"

    fun network(number: Int): String = "10.77.$number.0/24"

    fun number(of: String): Int? {
        val subnet = IPv4Network(of)?.description
        // The match is by text, so a subnet outside 1..253 gives null.
        return numbers.firstOrNull { network(it) == subnet }
    }

    /**
     * The first `count` [numbers] whose network overlaps no routed network of the [sites],
     * ignoring the route whose id is [except]. Empty when the range runs out.
     *
     * [preferring] is tried first; numbers outside [numbers] are skipped.
     */
    fun free(
        count: Int,
        sites: List<DeviceSite>,
        except: String? = null,
        preferring: List<Int> = emptyList()
    ): List<Int> {
        // Dropping the except route lets that route keep its own numbers.
        val seen = sites.flatMap { it.routes }.filter { it.id != except }.flatMap { it.networks }
        val taken = seen.mapNotNull { IPv4Network(it.seen) }
        val picked = mutableListOf<Int>()
        // Preferred numbers come first; the picked check skips their repeats in numbers.
        for (candidate in preferring + numbers) {
            if (picked.size >= count) break

            if (candidate !in numbers || candidate in picked) continue
            val range = IPv4Network(network(candidate)) ?: continue
            // Any overlap rejects the candidate, including overlap with networks outside 10.77.
            if (taken.none { range.overlaps(it) }) picked.add(candidate)
        }
        return picked
    }

    /**
     * The first free number — the one-at-a-time shape of the same walk.
     */
    fun free(sites: List<DeviceSite>, except: String? = null): Int? = free(1, sites, except).firstOrNull()
}
