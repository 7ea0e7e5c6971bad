package com.melvinor.watchpost.core

/** The place fields of an edit form, as text. */
data class PlaceForm(
    val coordinates: String = "",
    val azimuth: String = "",
    val fieldOfView: String = "",
    val address: String = ""
) {
    /** Blank is valid. */
    fun isValid(field: Field): Boolean = when (field) {
        Field.Coordinates -> coordinates.isBlank() || geo != null
        Field.Azimuth -> azimuth.isBlank() || azimuthValue != null
        Field.FieldOfView -> fieldOfView.isBlank() || fieldOfViewValue != null
    }

    /**
     * Address is never checked; only the three numeric fields can be invalid.
     */
    fun isValid(): Boolean = Field.values().all { isValid(it) }

    val geo: GeoPoint? get() = GeoPoint.parse(coordinates)

    /** Nil unless a number in 0...360, which is then normalised as a bearing. */
    val azimuthValue: Double?
        get() {
            // 360 passes the range check and is then handed to the bearing normalisation.
            val degrees = number(azimuth)?.takeIf { it in 0.0..360.0 } ?: return null
            return DevicePlace.bearing(degrees)
        }

    /** Nil unless a number in 1...360. */
    val fieldOfViewValue: Double?
        get() = number(fieldOfView)?.takeIf { it in 1.0..360.0 }

    /** Replaces only the coordinates; the directional fields stay. */
    fun withPoint(point: GeoPoint?): PlaceForm = copy(coordinates = point?.text ?: "")

    /** Keeps what this form does not edit. Nil when nothing remains to describe. */
    fun place(keeping: DevicePlace?): DevicePlace? {
        // Invalid text in a field becomes nil here, so that value is dropped rather than rejected.
        val place = DevicePlace(
            geo = geo,
            plan = keeping?.plan,
            azimuth = azimuthValue,
            fieldOfView = fieldOfViewValue
        )
        return place.takeIf { !it.isEmpty }
    }

    /** Keeps the site's other fields. */
    fun site(site: DeviceSite): DeviceSite =
        site.copy(address = address.trim(), location = geo)

    /** Accepts a comma as decimal separator and a degree sign. */
    private fun number(text: String): Double? {
        // "12,5°" reads as 12.5; the second trim drops the space left in "90 °".
        val normalized = text.trim()
            .replace("°", "")
            .replace(",", ".")
            .trim()
        // Infinity and NaN are rejected even when they parse.
        return swiftDouble(normalized)?.takeIf { it.isFinite() }
    }

    enum class Field { Coordinates, Azimuth, FieldOfView }

    companion object {
        fun of(place: DevicePlace?): PlaceForm = PlaceForm(
            coordinates = place?.geo?.text ?: "",
            azimuth = place?.azimuth?.let { degrees(it) } ?: "",
            fieldOfView = place?.fieldOfView?.let { degrees(it) } ?: ""
        )

        /**
         * Azimuth and field of view stay blank; a site carries only location and address.
         */
        fun of(site: DeviceSite): PlaceForm = PlaceForm(
            coordinates = site.location?.text ?: "",
            address = site.address
        )

        /** Whole degrees carry no fraction: an azimuth of 315 reads as "315", not "315.0". */
        private fun degrees(value: Double): String {
            val fixed = fixed(value, 1)
            return if (fixed.endsWith(".0")) fixed.dropLast(2) else fixed
        }
    }
}
