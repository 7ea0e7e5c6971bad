@file:JvmName("ExchangeQRKt")

package com.melvinor.watchpost.core

/**
 * The exchange-QR payload form: device places lose their plans, and a few
 * device and site list fields are emptied.
 */
private fun lightNoPlan(place: DevicePlace?): DevicePlace? {
    if (place == null) return null
    // The plan, the second argument, is dropped; geo, azimuth and field of view stay.
    val stripped = DevicePlace(place.geo, null, place.azimuth, place.fieldOfView)
    // A place with nothing left is dropped as null.
    return stripped.takeUnless { it.isEmpty }
}

/**
 * Hubs, route tokens, tunnel keys, accounts and person pass through unchanged.
 */
fun RegistryExport.light(): RegistryExport {
    // The positional copies below depend on constructor order; reordering the data class fields
    // would silently change what gets cleared.
    val strippedDevices = devices.map { device ->
        // Positional copy: clears the 8th and 13th fields, empties the 9th and
        // 14th lists, and replaces the places; everything else is kept.
        device.copy(
            device.component1(),
            device.component2(),
            device.component3(),
            device.component4(),
            device.component5(),
            device.component6(),
            device.component7(),
            null,
            emptyList(),
            device.component10(),
            device.component11(),
            device.component12(),
            null,
            emptyList(),
            device.component15(),
            device.component16(),
            device.component17(),
            device.component18(),
            device.component19(),
            lightNoPlan(device.place),
            device.channelPlaces?.mapNotNull { (channel, place) ->
                lightNoPlan(place)?.let { channel to it }
            }?.toMap()?.ifEmpty { null },
        )
    }
    return RegistryExport(
        created = created,
        origin = origin,
        sites = sites.map { site ->
            // Positional copy: empties the 7th list, keeps the rest.
            site.copy(
                site.component1(),
                site.component2(),
                site.component3(),
                site.component4(),
                site.component5(),
                site.component6(),
                emptyList(),
            )
        },
        hubs = hubs,
        devices = strippedDevices,
        routeTokens = routeTokens,
        tunnelKeys = tunnelKeys,
        accounts = accounts,
        person = person,
    )
}
