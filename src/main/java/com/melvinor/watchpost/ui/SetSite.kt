package com.melvinor.watchpost.ui

/** After a site change: resolves the site's paths, then refreshes the device if it is live and not equipment. */
suspend fun DeviceStore.setSite(site: String?, deviceId: String) {
    if (site != null) resolvePaths(setOf(site))
    // Paths are resolved even when the device is gone; then nothing else happens.
    val record = device(deviceId) ?: return
    if (record.inLive && !record.isEquipment) refresh(deviceId)
}
