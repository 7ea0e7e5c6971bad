/*
 * Holds a point on a plan with both coordinates in 0..1; the private constructor means every
 * instance comes from a factory, and both factories pass through the range check, so NaN, infinite
 * or out-of-range values give null.
 */
package com.melvinor.watchpost.core

/**
 * One point in relative plan coordinates, `0...1` on both axes.
 */
class PlanPoint private constructor(val plan: String, val x: Double, val y: Double) {

    val json: JSONValue
        get() = JSONValue.obj("plan" to plan, "x" to x, "y" to y)

    override fun equals(other: Any?) =
        other is PlanPoint && other.plan == plan && other.x == x && other.y == y

    override fun hashCode(): Int {
        var result = plan.hashCode()
        result = 31 * result + x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun toString() = "PlanPoint($plan, $x, $y)"

    companion object {
        fun of(plan: String, x: Double, y: Double): PlanPoint? =
            if (x.isFinite() && y.isFinite() && x in 0.0..1.0 && y in 0.0..1.0) PlanPoint(plan, x, y) else null

        /**
         * The plan is read through the uuid accessor, so a plan value that is not a UUID gives
         * null.
         */
        fun of(json: JSONValue): PlanPoint? {
            val plan = json["plan"]?.uuid ?: return null
            val x = json["x"]?.double ?: return null
            val y = json["y"]?.double ?: return null
            return of(plan, x, y)
        }
    }
}
