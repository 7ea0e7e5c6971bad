package com.melvinor.watchpost.core

/** Axis-aligned bounding box over a set of [GeoPoint]s. */
data class GeoBounds(
    val minLatitude: Double,
    val maxLatitude: Double,
    val minLongitude: Double,
    val maxLongitude: Double,
) {
    /** Midpoint of the box, or (0, 0) when the midpoint is not a valid point. */
    val center: GeoPoint
        get() = GeoPoint.of((minLatitude + maxLatitude) / 2.0, (minLongitude + maxLongitude) / 2.0)
            ?: GeoPoint.of(0.0, 0.0)!!

    /**
     * Plain max minus min, so a single point gives zero span.
     */
    val latitudeSpan: Double get() = maxLatitude - minLatitude
    val longitudeSpan: Double get() = maxLongitude - minLongitude

    companion object {
        /** The bounding box of [points], or null when there are none. A single point yields a
         *  zero-span box. */
        fun of(points: List<GeoPoint>): GeoBounds? {
            if (points.isEmpty()) return null
            // Each bound is taken separately, so the corners need not be input points.
            return GeoBounds(
                minLatitude = points.minOf { it.latitude },
                maxLatitude = points.maxOf { it.latitude },
                minLongitude = points.minOf { it.longitude },
                maxLongitude = points.maxOf { it.longitude },
            )
        }
    }
}
