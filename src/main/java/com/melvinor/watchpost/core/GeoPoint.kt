package com.melvinor.watchpost.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A geographic coordinate. A value of this class exists only when the coordinate is finite and in range, so every
 * latitude is in [-90, 90] and every longitude in [-180, 180].
 *
 * [text] is **canonical** ("59.939098, 30.315877"): six decimal places, a comma + space, latitude first.
 */
class GeoPoint private constructor(val latitude: Double, val longitude: Double) {

    /** The canonical text: six decimals, latitude first, `59.939098, 30.315877`. */
    val text: String
        get() = "${fixed(latitude, 6)}, ${fixed(longitude, 6)}"

    /** Are two points within [metres] (default one metre) of each other. */
    fun isNear(other: GeoPoint, metres: Double = 1.0): Boolean = distance(other) <= metres

    /** The great-circle distance to [other] in metres (haversine, Earth radius 6 371 008.8 m), including the
     *  `min(1, …)` clamp against `asin` domain overshoot. */
    fun distance(other: GeoPoint): Double {
        val earthRadius = 6_371_008.8
        val latitude0 = latitude * PI / 180
        val latitude1 = other.latitude * PI / 180
        val dLatitude = latitude1 - latitude0
        val dLongitude = (other.longitude - longitude) * PI / 180
        val a = sin(dLatitude / 2) * sin(dLatitude / 2) +
                cos(latitude0) * cos(latitude1) * sin(dLongitude / 2) * sin(dLongitude / 2)
        return earthRadius * 2 * asin(min(1.0, sqrt(a)))
    }

    /** `{"latitude": …, "longitude": …}`. */
    val json: JSONValue
        get() = JSONValue.obj(
            "latitude" to latitude,
            "longitude" to longitude,
        )

    /** Equal when the coordinates are equal. */
    override fun equals(other: Any?): Boolean =
        other is GeoPoint && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "GeoPoint($latitude, $longitude)"

    companion object {

        /** The canonical point from a latitude/longitude pair, or `null` if either is not finite or out of range
         *  (latitude [-90, 90], longitude [-180, 180]). */
        fun of(latitude: Double, longitude: Double): GeoPoint? {
            if (!(abs(latitude) <= Double.MAX_VALUE) || !(abs(longitude) <= Double.MAX_VALUE)) return null
            if (abs(latitude) > 90) return null
            if (abs(longitude) > 180) return null
            return GeoPoint(latitude, longitude)
        }

        /** A point back from its [json] object, or `null` if either field is missing, non-numeric or out of
         *  range. */
        fun of(json: JSONValue): GeoPoint? {
            val latitude = json["latitude"]?.double ?: return null
            val longitude = json["longitude"]?.double ?: return null
            return of(latitude, longitude)
        }

        /** The point written in [text] — a link, or a pair of coordinates in free-form text — or `null` if nothing
         *  usable was found. */
        fun parse(text: String): GeoPoint? {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return null
            val lower = trimmed.lowercase()
            val isLink = lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("geo:")
            return if (isLink) fromLink(trimmed) else fromText(trimmed)
        }

        /** Normalises the dash, prime and quote marks, then cuts the coordinate tokens out of the text; exactly two
         *  must be found, and nothing but separators may be left between them. */
        private fun fromText(raw: String): GeoPoint? {
            val demapped = raw.uppercase()
                .replace("\u2212", "-").replace("\u2013", "-")
                .replace("\u2032", "'").replace("\u2019", "'")
                .replace("\u2033", "\"").replace("\u201C", "\"").replace("\u201D", "\"")
                .replace("''", "\"")
                .replace("", "").replace("", "")
            // The matches are cut out one by one, from the end, so the ranges of the earlier ones stay valid.
            val coordinates = mutableListOf<Coordinate>()
            val remainder = StringBuilder(demapped)
            for (match in coordinate.findAll(demapped).toList().asReversed()) {
                val spelledOut = match.groupValue(1) != null
                val hemisphere = (if (spelledOut) match.groupValue(1) else match.groupValue(8))?.firstOrNull()
                val magnitudeText = (if (spelledOut) match.groupValue(2) else match.groupValue(5)) ?: return null
                val magnitude = magnitudeText.decimal ?: return null
                val minutes = (if (spelledOut) match.groupValue(3) else match.groupValue(6))?.decimal ?: 0.0
                val seconds = (if (spelledOut) match.groupValue(4) else match.groupValue(7))?.decimal ?: 0.0
                // The second and third parts are minutes and seconds; 60 or more of either drops the text.
                if (minutes >= 60 || seconds >= 60) return null
                val total = abs(magnitude) + minutes / 60 + seconds / 3600
                coordinates.add(0, Coordinate(if (magnitudeText.startsWith("-")) -total else total, hemisphere))
                remainder.delete(match.range.first, match.range.last + 1)
            }
            if (coordinates.size != 2) return null
            // Apart from the cut-out tokens, only separators may be left.
            for (index in 0 until remainder.length) {
                if (remainder[index] !in " \t,;") return null
            }
            return place(coordinates[0], coordinates[1])
        }

        /** A `MatchResult`'s group value by index, or null for an absent group. */
        private fun MatchResult.groupValue(index: Int): String? = groups[index]?.value

        /** A decimal written with either a dot or a comma separator. */
        private val String.decimal: Double?
            get() = swiftDouble(replace(",", "."))

        /** Two values and their hemispheres in the same order; assigns each its axis, rejects two of one kind. */
        private fun place(a: Coordinate, b: Coordinate): GeoPoint? {
            // The axis and sign a hemisphere letter, Latin or Cyrillic, stands for.
            fun axisOf(letter: Char?): Axis? = when (letter) {
                'N', '\u0421' -> Axis(latitude = true, sign = +1.0)
                'S', '\u042e' -> Axis(latitude = true, sign = -1.0)
                'E', '\u0412' -> Axis(latitude = false, sign = +1.0)
                'W', '\u0417' -> Axis(latitude = false, sign = -1.0)
                else -> null
            }
            // A value without a letter takes the axis opposite to the other one's.
            var first = axisOf(a.hemisphere)
            var second = axisOf(b.hemisphere)
            if (first == null && second != null) first = Axis(!second.latitude, +1.0)
            if (second == null && first != null) second = Axis(!first.latitude, +1.0)
            val a0 = first ?: Axis(latitude = true, sign = +1.0)
            val b0 = second ?: Axis(latitude = false, sign = +1.0)
            if (a0.latitude == b0.latitude) return null // two latitudes, or two longitudes: not a place
            // A hemisphere letter decides the sign of its value.
            val a1 = when {
                a.hemisphere == null -> a.value
                else -> abs(a.value) * a0.sign
            }
            val b1 = when {
                b.hemisphere == null -> b.value
                else -> abs(b.value) * b0.sign
            }
            return if (a0.latitude) of(a1, b1) else of(b1, a1)
        }

        /** The coordinate a link carries, read by the kind of its host: its own parameters for each known map
         *  service, else a pin in the link, the query parameters and the map-view centre in the path. */
        private fun fromLink(link: String): GeoPoint? {
            val isGeoUri = link.lowercase().startsWith("geo:")
            if (isGeoUri) {
                val body = link.drop(4).substringBefore('?').split(';').firstOrNull { it.isNotEmpty() } ?: ""
                return pair(body.split(',').filter { it.isNotEmpty() }, latitudeFirst = true, maxParts = 3)
            }
            val scheme = link.indexOf(':')
            // From the colon on; the colon and the two slashes of a web link are dropped next.
            val hostAndPath = if (scheme >= 0) link.substring(scheme) else ""
            val afterScheme = hostAndPath.drop(3)
            val hostEnd = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
            val host = (if (hostEnd >= 0) afterScheme.substring(0, hostEnd) else afterScheme).lowercase()

            val hash = link.indexOf('#')
            val beforeFragment = if (hash >= 0) link.substring(0, hash) else link
            val fragment = if (hash >= 0) link.substring(hash + 1) else ""
            val query = beforeFragment.indexOf('?')
            val path = if (query >= 0) beforeFragment.substring(0, query) else beforeFragment
            val queryString = if (query >= 0) beforeFragment.substring(query + 1) else ""
            // The first value of each parameter wins.
            val params = LinkedHashMap<String, String>()
            for (pair in queryString.split('&').filter { it.isNotEmpty() }) {
                val pieces = pair.split("=", limit = 2).filter { it.isNotEmpty() }
                if (pieces.size == 2 && params.containsKey(pieces[0].lowercase()).not()) {
                    params[pieces[0].lowercase()] = pieces[1].replace("+", " ").percentDecodedOrNull() ?: pieces[1]
                }
            }

            val isYandex = host.contains("yandex") || host == "" || host.endsWith("")
            if (isYandex) {
                // The pin comes ahead of the view centre in ll; both are written longitude first.
                val pin = pair(linkParts(params[""]), latitudeFirst = false, maxParts = 3)
                return pin ?: pair(linkParts(params["ll"]), latitudeFirst = false)
            }
            if (host.contains("")) {
                return pair(linkParts(params[""]), latitudeFirst = false, maxParts = 3)
            }
            if (host.contains("openstreetmap")) {
                val markerLatitude = params["mlat"]?.decimal
                val markerLongitude = params["mlon"]?.decimal
                if (markerLatitude != null && markerLongitude != null) return of(markerLatitude, markerLongitude)
                // The viewport sits in the fragment: map= followed by the zoom, the latitude and the longitude.
                return fragment.split('&').filter { it.isNotEmpty() }
                    .firstOrNull { it.startsWith("map=") }
                    ?.drop(4)
                    ?.split('/')
                    ?.filter { it.isNotEmpty() }
                    ?.takeIf { it.size == 3 }
                    ?.let { pair(it.drop(1), latitudeFirst = true) }
            }

            // A pin written in the link comes first.
            val pinMatch = googlePin.find(link)
            if (pinMatch != null) {
                pair(listOf(pinMatch.groupValues[1], pinMatch.groupValues[2]), latitudeFirst = true)
                    ?.let { return it }
            }
            // Then the query parameters that may carry a point.
            for (name in listOf("ll", "", "query", "", "center", "destination", "daddr")) {
                pair(linkParts(params[name]), latitudeFirst = true)?.let { return it }
            }
            // Last, the map-view centre in the path.
            googleView.find(path)?.let {
                return pair(listOf(it.groupValues[1], it.groupValues[2]), latitudeFirst = true)
            }
            return null
        }

        /** The non-empty parts of a parameter value, split at commas, spaces and slashes. */
        private fun linkParts(value: String?): List<String> =
            (value ?: "").replace("", "").split(',', ' ', '/').filter { it.isNotEmpty() }

        /** The point from the first two of two to [maxParts] parts, or `null` if there are too few or too many
         *  parts or either of the first two is not a decimal. */
        private fun pair(parts: List<String>, latitudeFirst: Boolean, maxParts: Int = 2): GeoPoint? {
            if (parts.size !in 2..maxParts) return null
            val a = parts[0].trim().decimal ?: return null
            val b = parts[1].trim().decimal ?: return null
            return if (latitudeFirst) of(a, b) else of(b, a)
        }

        /** A coordinate token of free-form text. */
        private val coordinate = Regex(
            "([NSEW\u0421\u042e\u0412\u0417])\\s*($NUMBER)°?(?:\\s*($NUMBER)')?(?:\\s*($NUMBER)\")?" +
                "|($NUMBER)°?(?:\\s*($NUMBER)')?(?:\\s*($NUMBER)\")?(?:\\s*([NSEW\u0421\u042e\u0412\u0417]))?"
        )

        /** A pin in a link: latitude and longitude in groups 1 and 2. */
        private val googlePin = Regex("!3d(-?\\d+(?:\\.\\d+)?)!4d(-?\\d+(?:\\.\\d+)?)")

        /** The map-view centre in a link path: latitude and longitude in groups 1 and 2. */
        private val googleView = Regex("@(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)")

        private const val NUMBER = "-?\\d+(?:[.,]\\d+)?"

        /** One written coordinate: its value with the sign already applied and its hemisphere letter if the text
         *  wrote one. */
        private class Coordinate(val value: Double, val hemisphere: Char?)

        /** The axis a hemisphere letter names and the sign it gives. */
        private class Axis(val latitude: Boolean, val sign: Double)
    }
}
