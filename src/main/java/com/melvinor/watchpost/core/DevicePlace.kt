package com.melvinor.watchpost.core

/**
 * Where a device sits: a WGS84 [geo] point, a local [plan] position, and an
 * optional viewing direction. A device may carry any combination; [isEmpty]
 * is true when nothing is set.
 *
 * [azimuth] is the compass bearing the device faces, in degrees (0 = north,
 * 90 = east); [fieldOfView] is the width of its view, in degrees.
 */
class DevicePlace(
    val geo: GeoPoint? = null,
    val plan: PlanPoint? = null,
    azimuth: Double? = null,
    fieldOfView: Double? = null,
) {
    // Stored normalised: azimuth wrapped into [0, 360), fieldOfView clamped to
    // (0, 360]; a non-finite value or a non-positive field of view becomes null.
    val azimuth: Double? = bearing(azimuth)
    val fieldOfView: Double? = angle(fieldOfView)

    val json: JSONValue
        get() = JSONValue.compact(
            "geo" to geo?.json,
            "plan" to plan?.json,
            "azimuth" to azimuth,
            "fieldOfView" to fieldOfView,
        )

    /** Whether nothing at all is set. */
    val isEmpty: Boolean get() = geo == null && plan == null && azimuth == null && fieldOfView == null

    fun copy(
        geo: GeoPoint? = this.geo,
        plan: PlanPoint? = this.plan,
        azimuth: Double? = this.azimuth,
        fieldOfView: Double? = this.fieldOfView,
    ) = DevicePlace(
        geo,
        plan,
        azimuth,
        fieldOfView,
    )

    /**
     * Equality compares normalised values, so places built with azimuth 370 and azimuth 10 are
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is DevicePlace && other.geo == geo && other.plan == plan &&
            other.azimuth == azimuth && other.fieldOfView == fieldOfView

    /**
     * The hash uses the same four fields as equals, which keeps the two consistent.
     */
    override fun hashCode(): Int = listOf(geo, plan, azimuth, fieldOfView).hashCode()

    override fun toString(): String =
        "DevicePlace(geo=$geo, plan=$plan, azimuth=$azimuth, fieldOfView=$fieldOfView)"

    companion object {

        /** Normalise a compass bearing into [0, 360); rejects a non-finite value. */
        fun bearing(degrees: Double?): Double? {
            if (degrees == null || !degrees.isFinite()) return null
            // Kotlin's % keeps the sign of the dividend: -90 % 360 is -90, which the next step
            // turns into 270.
            var wrapped = degrees % 360.0
            if (wrapped < 0) wrapped += 360.0
            // For a tiny negative such as -1e-15, adding 360 rounds to exactly 360.0, which has to
            // map to 0 to stay below 360.
            return if (wrapped >= 360.0) 0.0 else wrapped
        }

        /** Clamp a field-of-view angle into (0, 360]; rejects a non-finite or non-positive value. */
        fun angle(degrees: Double?): Double? {
            if (degrees == null || !degrees.isFinite() || degrees <= 0) return null
            // For example, 400 becomes 360 and 90 stays 90.
            return minOf(degrees, 360.0)
        }

        /**
         * The place [own] moved to [point], keeping everything else; an empty
         * place when [own] is null.
         */
        fun moved(own: DevicePlace?, point: GeoPoint): DevicePlace =
            (own ?: DevicePlace()).copy(geo = point)

        fun of(json: JSONValue): DevicePlace = DevicePlace(
            geo = json.present("geo")?.let { GeoPoint.of(it) },
            plan = json.present("plan")?.let { PlanPoint.of(it) },
            azimuth = json["azimuth"]?.double,
            fieldOfView = json["fieldOfView"]?.double,
        )
    }
}
