/*
 * Optional place data whose fields all default to null, as in unknown.
 */
package com.melvinor.watchpost.core

data class ResolvedPlace(
    val geo: GeoPoint? = null,
    val source: PlaceSource? = null,
    val plan: PlanPoint? = null,
    val azimuth: Double? = null,
    val fieldOfView: Double? = null,
) {
    /**
     * Azimuth, field of view or source alone do not make a place known.
     */
    val isKnown: Boolean get() = geo != null || plan != null

    val isInherited: Boolean get() = source == PlaceSource.Site

    companion object {
        val unknown = ResolvedPlace()
    }
}
