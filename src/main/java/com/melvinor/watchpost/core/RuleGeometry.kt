/*
 * Converts rule points, two-point lines and polygons between JSON and fractional coordinates,
 * which are stored as rounded integers in 1/8192 units, so a round trip can shift a value by up to
 * half a unit.
 */
package com.melvinor.watchpost.core

import kotlin.math.max
import kotlin.math.roundToInt

object RuleGeometry {
    /** Rule geometry is stored as integers in units of 1/8192. */
    const val SCALE = 8192.0

    fun point(v: JSONValue?, x: String = "x", y: String = "y"): RulePoint? {
        // Null if either key is missing or has no int value; for example, an x of 4096 reads as
        // 0.5.
        val xValue = v?.get(x)?.int ?: return null
        val yValue = v.get(y)?.int ?: return null
        return RulePoint(xValue / SCALE, yValue / SCALE)
    }

    fun value(p: RulePoint, x: String = "x", y: String = "y"): JSONValue =
        JSONValue.Object(
            mapOf(
                x to JSONValue.Number(number(p.x)),
                y to JSONValue.Number(number(p.y)),
            ),
        )

    /** Quantises a fraction to the integer scale. */
    private fun number(fraction: Double) = (fraction * SCALE).roundToInt()

    fun line(v: JSONValue?): List<RulePoint>? {
        val start = point(v?.get("StartPt")) ?: return null
        val end = point(v?.get("EndPt")) ?: return null
        return listOf(start, end)
    }

    fun lineValue(points: List<RulePoint>): JSONValue? {
        // Any list other than exactly two points yields null.
        if (points.size != 2) return null
        return JSONValue.Object(
            mapOf(
                "StartPt" to value(points[0]),
                "EndPt" to value(points[1]),
            ),
        )
    }

    fun polygon(v: JSONValue?, countKey: String): List<RulePoint> {
        // A negative or missing count gives no points; entries past the count are dropped and
        // unreadable points are skipped.
        val claimed = max(0, v?.get(countKey)?.int ?: 0)
        return (v?.get("Points")?.array ?: emptyList()).take(claimed).mapNotNull { point(it) }
    }

    /**
     * Keeps v's other keys and replaces only the count and Points entries.
     */
    fun setting(v: JSONValue?, polygon: List<RulePoint>, countKey: String): JSONValue {
        val obj = v?.obj ?: emptyMap()
        return JSONValue.Object(
            obj +
                mapOf(
                    countKey to JSONValue.Number(polygon.size),
                    "Points" to JSONValue.Array(polygon.map { value(it) }),
                ),
        )
    }
}
