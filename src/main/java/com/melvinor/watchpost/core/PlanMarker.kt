/*
 * Holds one plan marker: its x and y position plus the MapPinMarker fields. PlanLayout sets x and
 * y to the mean of the grouped points.
 */
package com.melvinor.watchpost.core

data class PlanMarker(
    override val id: String,
    val x: Double,
    val y: Double,
    override val members: List<String>,
    override val subjects: List<PlaceSubject>,
    override val health: PlaceHealth,
    override val kind: DeviceKind?,
    override val isStack: Boolean,
    override val ringSeverity: EventRingSeverity?,
    override val isGhost: Boolean,
) : MapPinMarker
