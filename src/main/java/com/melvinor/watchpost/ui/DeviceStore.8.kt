package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.CameraDeviceFactory
import com.melvinor.watchpost.core.ChannelInfo
import com.melvinor.watchpost.core.ChannelRef
import com.melvinor.watchpost.core.DeviceCredentials
import com.melvinor.watchpost.core.DeviceInfo
import com.melvinor.watchpost.core.DeviceSite
import com.melvinor.watchpost.core.HikvisionDevice
import com.melvinor.watchpost.core.Hub
import com.melvinor.watchpost.core.PTZControllable
import com.melvinor.watchpost.core.RegistryAddress
import com.melvinor.watchpost.core.SitePath
import com.melvinor.watchpost.core.SiteRoute
import com.melvinor.watchpost.core.Vendor

class DeviceStore {
    private var routeTokens: Map<String, String>
    val search: NetworkSearch
    val batch: BatchAddModel

    /**
     * Adds a site, with a hub and a route, from a space-separated line
     * (`name host:port ...`) unless a site with that name exists, then assigns
     * every device without a site to it. Does nothing while storage is locked
     * or when the line is malformed.
     */
    fun seedSite(text: String) {
        val s = text.split(' ')
        val credentials = s.getOrNull(1)?.split(':')?.takeIf { it.size == 2 }
            ?.let { it.getOrNull(1)?.toIntOrNull()?.let { port -> it[0] to port } }
        if (storageLocked || s.size < 5 || credentials == null) return
        val (host, port) = credentials
        val name = s[0]
        if (sites.none { it.name == name }) {
            val hub = saveHub(Hub(host = host, port = port, brand = s[3]))
            val route = SiteRoute(hubID = hub.id, token = s[4])
            routeTokens = routeTokens + (route.id to s[2])
            // The optional sixth field picks the site's path: empty routes
            // through the new route, "direct" goes direct.
            val path = when (s.getOrNull(5)) {
                "" -> SitePath.Route(route.id)
                "direct" -> SitePath.Direct
                else -> null
            }
            sites += DeviceSite(name = name, routes = listOf(route), sitePath = path)
        }
        val site = sites.firstOrNull { it.name == name } ?: return
        devices = devices.map { if (it.siteID == null) it.copy(siteID = site.id) else it }
        restorePaths(sitePaths)
        save()
    }

    /** A channel reference from its `host channel` string. */
    fun ref(text: String?): ChannelRef? {
        if (text == null) return null
        val s = text.split(' ')
        val channel = s.getOrNull(1)?.toIntOrNull() ?: return null
        val record = devices.find { it.host == s[0] } ?: return null
        return ChannelRef(record.id, channel)
    }

    /** False while storage is locked. */
    val canAddSeveral get() = !storageLocked

    class UnsupportedVendor(val vendor: Vendor) :
        Exception(S.unsupportedVendor(vendor.brand))

    /** A camera opened for control. */
    class ControlledCamera(val device: PTZControllable, val owned: Boolean)

    /** Each device's name with its registry address. */
    val registryAddresses: List<Pair<String, RegistryAddress>>
        get() = devices.map {
            it.name to RegistryAddress(it.host, it.port, it.cloud, it.siteID, path(it.siteID) == SitePath.Direct)
        }

    class RestartUnavailable : Exception("This device can't be restarted from the app")

    companion object {
		/** Connects to a device, reads its info, channels and stream key, then disconnects. */
		suspend fun probe(vendor: Vendor, credentials: DeviceCredentials): Reading {
			val device = CameraDeviceFactory.make(vendor, credentials) ?: throw UnsupportedVendor(vendor)
			return try {
				val info = device.connect()
				val channels = device.channels()
				Reading(info, channels, (device as? HikvisionDevice)?.streamKey())
			} finally {
				device.disconnect()
			}
		}

		data class Reading(
			val info: DeviceInfo,
			val channels: List<ChannelInfo>,
			val streamKey: String? = null,
		)
	}
}
