package com.melvinor.watchpost.core

/**
 * A registry scope filter. Filters that carry an id also tell which kind of
 * scope the id belongs to: a site, a hub or an account.
 */
sealed class RegistryFilter {
    data object All : RegistryFilter()
    /**
     * Data class equality includes the class, so a site, a hub and an account that share an id are
     * never equal filters.
     */
    data class Site(val id: String) : RegistryFilter()
    data class Hub(val id: String) : RegistryFilter()
    data class Account(val id: String) : RegistryFilter()

    /** Devices not assigned to any site, hub or account. */
    data object Unassigned : RegistryFilter()

    /** Live devices only. */
    data object Live : RegistryFilter()

    /** Devices that have no snapshot. */
    data object NoSnapshot : RegistryFilter()

    /** Filter by device kind. */
    data class Kind(val kind: DeviceKind) : RegistryFilter()
}
