/*
 * One row per site plan, as built by FloorRule.summarize.
 */
package com.melvinor.watchpost.core

data class FloorSummary(
    val plan: SitePlan,
    val deviceCount: Int,
    val health: PlaceHealth,
    val hasOngoingEvent: Boolean,
)
