package com.melvinor.watchpost.core

/**
 * Outcome of an import: the entities to write, plus added and updated counts
 * derived from [items].
 */
data class ImportResult(
    val sites: List<DeviceSite> = emptyList(),
    val updatedSites: List<DeviceSite> = emptyList(),
    val hubs: List<Hub> = emptyList(),
    val routeTokens: Map<String, String> = emptyMap(),
    val tunnelKeys: Map<String, String> = emptyMap(),
    val accounts: List<ExchangeAccount> = emptyList(),
    val items: List<Item> = emptyList(),
    val planImages: Map<String, PlanPicture> = emptyMap(),
    /** Imported live sets that are new. */
    val sets: List<LiveSet> = emptyList(),
    /** Imported live sets that replace existing ones. */
    val updatedSets: List<LiveSet> = emptyList(),
) {
    data class Item(
        val target: String,
        val action: ImportAction,
        val device: ExchangeDevice,
        val password: String?,
        val inLive: Boolean,
        val snapshots: List<ExchangeSnapshot>,
    )

    /**
     * AddCopy counts as added alongside Add; any action outside these four counts in neither
     * total.
     */
    val added: Int get() = items.count {
        it.action == ImportAction.Add || it.action == ImportAction.AddCopy
    }
    val updated: Int get() = items.count {
        it.action == ImportAction.Merge || it.action == ImportAction.Replace
    }

    /**
     * Ignores routeTokens, tunnelKeys and planImages, so a result holding only those still reads
     * as empty.
     */
    val isEmpty: Boolean
        get() = items.isEmpty() && sites.isEmpty() && updatedSites.isEmpty() &&
            hubs.isEmpty() && accounts.isEmpty() && sets.isEmpty() && updatedSets.isEmpty()
}
