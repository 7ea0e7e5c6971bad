package com.melvinor.watchpost.core

/** The route by which a camera is reached. */
enum class ConnectionWay {
    Direct,
    Hub,
    Vpn,
    Cloud;

    companion object {
        /** Cloud for cloud or account connections and HikConnect cameras;
         *  otherwise Direct without a route, Hub or Vpn depending on the route. */
        fun of(vendor: Vendor, cloud: Boolean, viaAccount: Boolean, route: SiteRoute?): ConnectionWay {
            // This is checked before the route, so any route is ignored for cloud, account and
            // HikConnect connections.
            if (cloud || viaAccount || vendor == Vendor.HikConnect) return ConnectionWay.Cloud
            val route = route ?: return ConnectionWay.Direct
            return if (route.viaHub) ConnectionWay.Hub else ConnectionWay.Vpn
        }
    }
}
