package com.melvinor.watchpost.core

import kotlin.math.floor

/** The site-map layout: markers plus the ids of devices with no lat/lng. [bounds] is the extent of the placed
 *  devices (a ghost included). */
data class PlaceMapLayout(
    val markers: List<PlaceMapMarker>,
    val unplaced: List<String>,
    val bounds: GeoBounds?,
) {
    /** The marker whose members include the device id [holding]. */
    fun marker(holding: String): PlaceMapMarker? = markers.firstOrNull { holding in it.members }

    /** The marker whose subjects include the channel-level [holding]. */
    fun marker(holding: PlaceSubject): PlaceMapMarker? = markers.firstOrNull { holding in it.subjects }

    companion object {
        /** The number of grid cells a view's span is divided into. */
        const val CELLS = 40.0
        /**
         * Approximate metres per degree of latitude. Longitude is divided by the same factor, so
         * away from the equator cells cover fewer metres east-west.
         */
        private const val METRES_PER_DEGREE = 111_320.0

        /** The span (metres) from which devices sharing a site aggregate to ONE mark at the site. */
        const val SITE_SCALE: Double = 3000.0

        /** Group [entries] into markers + unplaced. Cells are [spanMetres] / [CELLS] wide (at least one metre); at or
         *  above [SITE_SCALE] devices with a site group by site and are placed at its [siteLocations] entry. A
         *  marker's emphasis is the highest [ongoing] severity among its subjects. */
        fun make(
            entries: List<PlaceMapEntry>,
            siteLocations: Map<String, GeoPoint> = emptyMap(),
            spanMetres: Double? = null,
            ongoing: Map<PlaceSubject, EventRingSeverity> = emptyMap(),
        ): PlaceMapLayout {
            val placed = entries.filter { it.geo != null }
            val unplaced = entries.filter { it.geo == null }.map { it.id }
            if (placed.isEmpty()) return PlaceMapLayout(emptyList(), unplaced, null)

            // A missing span counts as zero, so it never aggregates and cells fall to the
            // one-metre minimum.
            val span = spanMetres ?: 0.0
            // An aggregate span groups each site into one mark; otherwise devices group by grid cell, ghosts
            // in cells of their own.
            val aggregate = span >= SITE_SCALE
            // Cell size in degrees; the one-metre floor keeps it non-zero. Example: a span of 2000
            // gives 50 m cells, about 0.00045°.
            val cellDeg = maxOf(span / CELLS, 1.0) / METRES_PER_DEGREE

            // The prefixes keep site, ghost and ordinary buckets apart. `geo!!` holds because only
            // placed entries reach here.
            val groups = placed.groupBy { e ->
                if (aggregate && e.siteID != null) "s:${e.siteID}"
                else if (e.isGhost) "x:${floor(e.geo!!.latitude / cellDeg).toLong()}:${floor(e.geo.longitude / cellDeg).toLong()}"
                else "c:${floor(e.geo!!.latitude / cellDeg).toLong()}:${floor(e.geo.longitude / cellDeg).toLong()}"
            }

            // Ghost buckets first.
            val ordered = groups.entries.filter { it.key.startsWith("x:") } + groups.entries.filterNot { it.key.startsWith("x:") }

            val markers = ordered.map { (key, bucket) ->
                val sorted = bucket.sortedWith(entryOrder)
                val positions = sorted.mapNotNull { it.geo }
                val siteIDs = sorted.map { it.siteID }
                // Set only when every member has the same siteID; members that all have a null
                // siteID also give null.
                val sharedSite = if (siteIDs.toSet().size == 1) sorted[0].siteID else null
                val depicts = sorted.map { it.kind }.toSet()
                // True when every member lies within 1.0 of the first, as isNear measures it.
                val overlapping = positions.all { it.isNear(positions[0], 1.0) }
                val anchor = sharedSite?.let { siteLocations[it] }
                val isAggregate = aggregate && key.startsWith("s:")
                // An aggregate site mark sits at its known site location. Otherwise it sits at the
                // mean member position, or at the first position if GeoPoint.of rejects that mean.
                val (here, mergeSite) =
                    if (isAggregate && anchor != null) anchor to sharedSite
                    else (GeoPoint.of(positions.sumOf { it.latitude } / positions.size, positions.sumOf { it.longitude } / positions.size) ?: positions[0]) to sharedSite
                // A singleton keeps its device id plus a `#n` channel suffix; a multi-device mark takes its site key,
                // or its first device's id.
                val id = when {
                    // Example: a lone entry with id cam1 and channel 2 gives d:cam1#2.
                    sorted.size == 1 -> "d:${sorted[0].id}${sorted[0].channel?.let { "#$it" } ?: ""}"
                    key.startsWith("s:") -> key
                    key.startsWith("x:") -> "x:${sorted[0].id}"
                    else -> "g:${sorted[0].id}"
                }
                PlaceMapMarker(
                    id, here, sorted.devices(), sorted.map { it.subject }, mergeSite,
                    health = sorted.maxOf { it.health },
                    kind = if (depicts.size == 1) depicts.first() else null,
                    isStack = sorted.size > 1 && overlapping,
                    ringSeverity = sorted.mapNotNull { ongoing[it.subject] }.maxOrNull(),
                    isGhost = sorted.all { it.isGhost },
                )
            }

            return PlaceMapLayout(markers, unplaced, GeoBounds.of(placed.mapNotNull { it.geo }))
        }
    }
}

/** Deterministic marker order: by device id, then channel (no channel counts as 0). */
val entryOrder = compareBy<PlaceMapEntry>({ it.id }, { it.channel ?: 0 })

/** Distinct device ids in first-seen order — a marker's member list. */
fun List<PlaceMapEntry>.devices(): List<String> = distinctBy { it.id }.map { it.id }
