package com.melvinor.watchpost.core

data class PlaceMapMarker(
    // Starts with "s:" when the marker stands for a site.
    override val id: String,
    val geo: GeoPoint,
    override val members: List<String>,
    override val subjects: List<PlaceSubject>,
    val siteID: String?,
    override val health: PlaceHealth,
    override val kind: DeviceKind?,
    override val isStack: Boolean,
    override val ringSeverity: EventRingSeverity?,
    override val isGhost: Boolean,
) : MapPinMarker {
    /**
     * Derived from the id prefix alone, so it can disagree with siteID being set or null.
     */
    val isSite: Boolean get() = id.startsWith("s:")
}
