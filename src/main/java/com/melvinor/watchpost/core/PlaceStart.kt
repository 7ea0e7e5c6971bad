package com.melvinor.watchpost.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max

/** Where the map opens, and at what span: a point span around the own or site location, else the
 *  padded bounds of the neighbours, never narrower than the point span. */
data class PlaceStart(val center: GeoPoint, val spanMetres: Double, val source: Source) {
    enum class Source { Own, Site, Neighbours }
    companion object {
        const val POINT_SPAN = 500.0
        private const val PADDING = 1.4
        private const val METRES_PER_DEGREE = 111_320.0

        /**
         * Own beats site, which beats neighbours; null when GeoBounds.of yields no bounds.
         */
        fun make(own: GeoPoint?, site: GeoPoint?, neighbours: List<GeoPoint>): PlaceStart? {
            if (own != null) return PlaceStart(own, POINT_SPAN, Source.Own)
            if (site != null) return PlaceStart(site, POINT_SPAN, Source.Site)
            val bounds = GeoBounds.of(neighbours) ?: return null
            val c = bounds.center
            val latMetres = bounds.latitudeSpan * METRES_PER_DEGREE
            // Longitude degrees shrink with cos(latitude): 0.01° at 60° is about 557 m versus 1113
            // m at the equator.
            val lonMetres = bounds.longitudeSpan * METRES_PER_DEGREE * cos(c.latitude * PI / 180.0)
            // A 0.01° latitude spread gives 1113.2 m × 1.4 ≈ 1558 m; a zero spread still opens at
            // 500 m.
            val span = max(POINT_SPAN, max(latMetres, lonMetres) * PADDING)
            return PlaceStart(c, span, Source.Neighbours)
        }
    }
}
