package com.melvinor.watchpost.core

/** Per-floor roll-up across all plans of the site. */
object FloorRule {
    /** Ordered by [SitePlan.order]; every plan gets a row, empty floors included. */
    fun summarize(
        plans: List<SitePlan>,
        entries: List<PlaceMapEntry>,
        ongoing: Set<PlaceSubject> = emptySet(),
    ): List<FloorSummary> =
        plans.sortedBy { it.order }.map { plan ->
            val floor = entries.filter { it.plan == plan.id }
            // Health is the greatest PlaceHealth among the floor's entries, and Unknown when the
            // floor has none. A floor is flagged when any of its entries' subjects is in ongoing.
            FloorSummary(
                plan = plan,
                deviceCount = floor.size,
                health = floor.map { it.health }.maxOrNull() ?: PlaceHealth.Unknown,
                hasOngoingEvent = floor.any { it.subject in ongoing },
            )
        }
}
