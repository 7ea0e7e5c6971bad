package com.melvinor.watchpost.core

/** One device (or channel) to place on the site map: its device [id], the [channel] it belongs to, its position
 *  [geo] (a device with none is listed as unplaced), the [siteID] it is anchored to, the [kind] for the mark, its
 *  [health], an optional [planPoint] placement on a floor plan and whether it's a ghost channel ([isGhost]).
 *  Value semantics. */
data class PlaceMapEntry(
    val id: String,
    /** Which series this places; `null` = the device's default channel. */
    val channel: Int? = null,
    val geo: GeoPoint?,
    /** Site-anchor grouping key: devices sharing a non-nil `siteID` group into one mark at aggregate scales. */
    val siteID: String? = null,
    val kind: DeviceKind,
    val health: PlaceHealth,
    /** Plan placement — a device positioned on a floor plan. */
    val planPoint: PlanPoint? = null,
    /** This is a ghost (offline) channel. */
    val isGhost: Boolean = false,
) {
    /**
     * Channel-level key: the layout reads ongoing severity by it and lists it among a marker's
     * subjects. The default channel stays null here, unlike entryOrder, which sorts it as 0.
     */
    val subject: PlaceSubject get() = PlaceSubject(id, channel)

    /** Which floor plan this device is positioned on, if any. */
    val plan: String? get() = planPoint?.plan
}
