/*
 * Keeps the entries on the given plan and sorts them. Each entry joins the first group whose first
 * entry has the same ghost flag and lies within STACK_DISTANCE on both axes. Each group becomes
 * one marker placed at the mean of its points.
 */
package com.melvinor.watchpost.core

/**
 * Turns the entries placed on a plan into markers, stacking entries whose points lie close together.
 */
object PlanLayout {
    /**
     * Each axis is compared on its own, so the stacking area is a square.
     */
    const val STACK_DISTANCE = 0.015

    fun markers(
        entries: List<PlaceMapEntry>,
        plan: String,
        ongoing: Map<PlaceSubject, EventRingSeverity> = emptyMap(),
    ): List<PlanMarker> {
        val onPlan = entries.filter { it.planPoint?.plan == plan }.sortedWith(entryOrder)
        val groups = mutableListOf<MutableList<PlaceMapEntry>>()
        for (entry in onPlan) {
            val point = entry.planPoint!!
            // Each entry is compared only with the group's first entry. With an anchor at x 0.0,
            // entries at 0.01 and -0.01 both join, though they are 0.02 apart.
            val group = groups.firstOrNull { group ->
                val anchor = group.first().planPoint!!
                group.first().isGhost == entry.isGhost &&
                    kotlin.math.abs(anchor.x - point.x) < STACK_DISTANCE &&
                    kotlin.math.abs(anchor.y - point.y) < STACK_DISTANCE
            }
            if (group != null) group += entry else groups += mutableListOf(entry)
        }

        // Ghost stacks are listed first.
        val ordered = groups.filter { it.first().isGhost } + groups.filter { !it.first().isGhost }
        return ordered.map { group ->
            val points = group.map { it.planPoint!! }
            PlanMarker(
                id = ((if (group.size == 1) "d:" else "g:") + group.first().id) +
                    (group.first().channel?.let { "#$it" } ?: ""),
                x = points.sumOf { it.x } / points.size,
                y = points.sumOf { it.y } / points.size,
                members = group.devices(),
                subjects = group.map { it.subject },
                health = group.maxOf { it.health },
                kind = group.map { it.kind }.toSet().singleOrNull(),
                isStack = group.size > 1,
                ringSeverity = group.mapNotNull { ongoing[it.subject] }.maxOrNull(),
                isGhost = group.all { it.isGhost },
            )
        }
    }
}
