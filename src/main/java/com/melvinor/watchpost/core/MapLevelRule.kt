package com.melvinor.watchpost.core

/**
 * Pure map-level rules: deep vs overview opening and plan resolution.
 * The remembered level is held by the caller (absent → overview).
 */
object MapLevelRule {
    /** Opening depth. `remembered` is the remembered level, or null standalone.
     *  A remembered plan that no longer exists reads as absent → overview. */
    fun open(siteIDs: Set<String>, unsited: Boolean = false, sites: List<DeviceSite>, remembered: MapLevel?): MapLevel {
        // A remembered World wins outright, even when a single site could deep-open.
        when (remembered) {
            is MapLevel.World -> return MapLevel.World
            is MapLevel.Plan -> {
                val site = sites.firstOrNull { it.id == remembered.site }
                // A remembered plan is kept only while its site is still selected and still holds
                // that plan; otherwise the deep-open rule decides.
                if (remembered.site in siteIDs && site != null &&
                    site.plans.any { it.id == remembered.plan }) return remembered
            }
            null -> {}
        }
        // Deep-open: exactly one site (no unsited) with a plan; the first plan by naming order.
        if (!unsited && siteIDs.size == 1) {
            val sid = siteIDs.first()
            val site = sites.firstOrNull { it.id == sid }
            if (site != null) {
                val first = site.orderedPlans.firstOrNull()
                if (first != null) return MapLevel.Plan(sid, first.id)
            }
        }
        return MapLevel.World
    }

    /** Level an interaction with `showing` should land on.
     *  `remembered` is the remembered level. */
    fun level(showing: DeviceSite?, remembered: MapLevel?): MapLevel {
        // No showing site, or one with no ordered plans, lands on World.
        val site = showing ?: return MapLevel.World
        val first = site.orderedPlans.firstOrNull() ?: return MapLevel.World
        // A remembered plan survives only for this same site while the plan exists; otherwise the
        // first ordered plan.
        if (remembered is MapLevel.Plan && remembered.site == site.id &&
            site.plans.any { it.id == remembered.plan }) return remembered
        return MapLevel.Plan(site.id, first.id)
    }

    /** The plan of `site` that a plan point refers to; null if none. */
    fun plan(of: PlanPoint?, site: DeviceSite): SitePlan? {
        val p = of ?: return null
        return site.plans.firstOrNull { it.id == p.plan }
    }
}
