/*
 * Converts between the device's native screen coordinates (top-left origin, y growing downward)
 * and unit coordinates whose y axis is flipped so that 0 is the bottom edge. point and masks read
 * positionX/positionY entries and divide by width and height. position and maskList go the other
 * way: they scale back up, then clamp or round. masks reduces each polygon to its bounding box,
 * and maskList writes each rectangle back as a four-corner polygon. of builds a screen from a
 * device resource, falling back to 704x576.
 */
package com.melvinor.watchpost.core

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/// Hikvision's normalized screen for rule points and privacy masks, 704x576 unless the
/// device reports otherwise, with the origin at the top-left. [step] is the grid that
/// positions snap to.
data class HikvisionScreen
    constructor(
        val width: Double = 704.0,
        val height: Double = 576.0,
        val step: Int = 1,
    ) {
        init {
            // A step below 1 throws IllegalArgumentException here; of raises the requested step to
            // 1 first, so it never fails this check.
            require(step >= 1)
        }

        /// Converts a native top-left-origin point into unit coordinates.
        fun point(overlay: JSONValue?): RulePoint? {
            val px = overlay?.get("positionX")?.double ?: return null
            val py = overlay["positionY"]?.double ?: return null
            // The y value is flipped: with height 576, positionY 144 gives y = (576 - 144) / 576 =
            // 0.75.
            return RulePoint(px / width, (height - py) / height)
        }

        private fun positionSnap(
            screen: HikvisionScreen,
            value: Double,
            extent: Double,
        ): Int {
            val step = screen.step.toDouble()
            // Clamps value to [0, extent], then rounds half up to a multiple of step. With step 4,
            // value 10.1 gives 12.
            return (floor(min(max(value, 0.0), extent) / step + 0.5) * step).toInt()
        }

        // This is the inverse of point, including the y flip. With width 704 and step 1, p.x = 0.5
        // gives 352; p.y = 1.0 gives a native y of 0.
        fun position(p: RulePoint): Pair<Int, Int> =
            positionSnap(this, p.x * width, width) to
                positionSnap(this, (1.0 - p.y) * height, height)

        /// Decodes enabled privacy masks into bounding boxes in unit coordinates. Disabled slots
        /// and slots with fewer than three valid points are skipped; other polygons are reduced
        /// to their bounding boxes.
        fun masks(list: JSONValue?): List<PictureRect> =
            (list?.get("PrivacyMaskRegion")?.array ?: emptyList()).mapNotNull { mask ->
                if (mask["enabled"]?.bool == false) return@mapNotNull null
                val coordinates = mask["RegionCoordinatesList"]?.get("RegionCoordinates")?.array ?: emptyList()
                val points =
                    coordinates.mapNotNull { coordinate ->
                        val x = coordinate["positionX"]?.double ?: return@mapNotNull null
                        val y = coordinate["positionY"]?.double ?: return@mapNotNull null
                        RulePoint(x / width, (height - y) / height)
                    }
                // Polygons with fewer than three usable points are dropped, even when the slot is
                // enabled.
                if (points.size < 3) return@mapNotNull null
                // Because y was already flipped, minY is the edge nearest the bottom of the native
                // screen.
                val minX = points.minOf { it.x }
                val maxX = points.maxOf { it.x }
                val minY = points.minOf { it.y }
                val maxY = points.maxOf { it.y }
                PictureRect(minX, minY, maxX - minX, maxY - minY)
            }

        fun maskList(rects: List<PictureRect>): JSONValue {
            // An empty list is written as an empty text value rather than as an object holding an
            // empty region array.
            if (rects.isEmpty()) return JSONValue.Text("")
            return JSONValue.obj(
                "PrivacyMaskRegion" to
                    rects.mapIndexed { index, rect ->
                        val left = min(max(min(rect.x, rect.x + rect.width), 0.0), 1.0)
                        // Taking the min and max of each edge pair accepts rectangles with a
                        // negative width or height. Each edge is then clamped to [0, 1].
                        val right = min(max(max(rect.x, rect.x + rect.width), 0.0), 1.0)
                        val top = min(max(min(rect.y, rect.y + rect.height), 0.0), 1.0)
                        val bottom = min(max(max(rect.y, rect.y + rect.height), 0.0), 1.0)
                        // This rounds half up, so 351.5 becomes 352.
                        fun round(value: Double): Double = floor(value + 0.5)
                        // The corners run left to right along the unit bottom edge, then back
                        // along the unit top edge. Each y is converted back to the top-left native
                        // origin.
                        val corners =
                            listOf(
                                round(left * width) to round((1.0 - bottom) * height),
                                round(right * width) to round((1.0 - bottom) * height),
                                round(right * width) to round((1.0 - top) * height),
                                round(left * width) to round((1.0 - top) * height),
                            )
                        // Region ids are 1-based list positions, and every written region is
                        // enabled.
                        mapOf(
                            "id" to index + 1,
                            "enabled" to true,
                            "RegionCoordinatesList" to
                                mapOf(
                                    "RegionCoordinates" to
                                        corners.map { (x, y) ->
                                            mapOf("positionX" to x, "positionY" to y)
                                        },
                                ),
                        )
                    },
            )
        }

        companion object {
            fun of(
                resource: JSONValue?,
                step: Int = 1,
            ): HikvisionScreen {
                val size = resource?.get("normalizedScreenSize")
                // A missing or non-positive width or height falls back to the 704x576 default,
                // each axis on its own.
                return HikvisionScreen(
                    width = size?.get("normalizedScreenWidth")?.double?.takeIf { it > 0 } ?: 704.0,
                    height = size?.get("normalizedScreenHeight")?.double?.takeIf { it > 0 } ?: 576.0,
                    step = max(1, step),
                )
            }
        }
    }
