package com.melvinor.watchpost.core

/**
 * A camera on the LAN that could be connected. Identity is the host; everything else is an
 * optional enrichment.
 */
data class ChannelCandidate(
    val device: DiscoveredDevice,
    /** Assigned channel name, only for hosts already in the config. */
    val name: String? = null,
) {
    /**
     * Identity is the host, so two candidates for the same host share an id.
     */
    val id: String get() = device.host
    val host: String get() = device.host

    /** True only when the device reported itself as not activated. */
    val needsActivation: Boolean get() = device.activated == false

    /** The (protocol, port) used to connect this camera under the given vendor's dialect.
     *  A Xiongmai found by its own discovery uses TCP on its DVRIP port (default 34567), a
     *  Hikvision device uses its native port 8000; everything else uses ONVIF on the
     *  discovered ONVIF port, or 8899 for Xiongmai sources and 80 otherwise. */
    fun link(vendor: Vendor): Link {
        // The fallback applies to both branches below whenever discovery reported no ONVIF port.
        val onvifPort = device.onvifPort
            ?: if (DiscoveredDevice.Source.Xiongmai in device.sources) 8899 else 80
        // A vendor with no settings dialect is treated the same as ONVIF.
        return when (vendor.settingsDialect) {
            SettingsDialect.Xiongmai ->
                if (DiscoveredDevice.Source.Xiongmai in device.sources) Link("TCP", device.dvripPort ?: DeviceFingerprint.dvripPort)
                else Link("ONVIF", onvifPort)
            // The native Hikvision link is used only when the device itself reported Hikvision.
            // Otherwise ONVIF is used.
            SettingsDialect.Hikvision ->
                if (device.vendor == Vendor.Hikvision) Link("HIKVISION", DeviceFingerprint.sdkPort) else Link("ONVIF", onvifPort)
            SettingsDialect.Onvif, null -> Link("ONVIF", onvifPort)
        }
    }

    data class Link(val protocolName: String, val port: Int)
}
