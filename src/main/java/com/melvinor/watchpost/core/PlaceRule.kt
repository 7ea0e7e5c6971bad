package com.melvinor.watchpost.core

/** Resolves where a channel/device sits: its own geo, else its site's location, else none.
 *  The plan, azimuth and field of view come from the most specific place given. */
object PlaceRule {
    /**
     * Plan, azimuth and field of view come only from own; site supplies nothing but a fallback
     * location.
     */
    fun resolve(own: DevicePlace?, site: DeviceSite?): ResolvedPlace {
        val plan = own?.plan; val azimuth = own?.azimuth; val fov = own?.fieldOfView
        own?.geo?.let { return ResolvedPlace(geo = it, source = PlaceSource.Own, plan = plan, azimuth = azimuth, fieldOfView = fov) }
        site?.location?.let { return ResolvedPlace(geo = it, source = PlaceSource.Site, plan = plan, azimuth = azimuth, fieldOfView = fov) }
        return ResolvedPlace(plan = plan, azimuth = azimuth, fieldOfView = fov)
    }

    fun resolve(channel: DevicePlace?, device: DevicePlace?, site: DeviceSite?): ResolvedPlace {
        // Device geo beats the site location here; only a channel geo can override it.
        val base = resolve(device, site)
        // The channel's plan, azimuth and field of view, when given, replace the resolved ones; its own geo still wins.
        val overlaid = base.copy(plan = channel?.plan ?: base.plan,
            azimuth = channel?.azimuth ?: base.azimuth,
            fieldOfView = channel?.fieldOfView ?: base.fieldOfView)
        // A channel geo always wins and marks the source Own, even if the device geo was from the
        // site.
        channel?.geo?.let { return overlaid.copy(geo = it, source = PlaceSource.Own) }
        return overlaid
    }
}
