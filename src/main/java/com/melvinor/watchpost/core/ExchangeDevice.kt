/*
 * Converts a device record, its nested layout settings and its lists of channels, snapshots and
 * interfaces to and from JSON values. Each json getter builds an object with JSONValue.compact,
 * and each companion of() reads one back. Parsing is all-or-nothing: a required field that is
 * missing or has the wrong type makes of() return null, and so do most optional fields that are
 * present but cannot be read. Maps with Int keys are written with string keys and turned back into
 * Ints when read.
 */
package com.melvinor.watchpost.core

data class ExchangeDevice(
    val id: String, val name: String, val vendor: Vendor, val host: String,
    val port: Int, val rtspPort: Int = 554, val user: String,
    val info: DeviceInfo? = null, val channels: List<ChannelInfo> = emptyList(),
    val siteID: String? = null, val notes: String = "", val password: String? = null,
    val layout: Layout? = null, val snapshots: List<ExchangeSnapshot> = emptyList(),
    val cloud: Boolean? = null, val accountID: String? = null,
    val httpCamera: HTTPCameraSetup? = null, val kind: DeviceKind? = null,
    val interfaces: List<DeviceInterface>? = null,
    val place: DevicePlace? = null, val channelPlaces: Map<Int, DevicePlace>? = null,
) {
    /**
     * Falls back to an empty string when info is null or carries no serial.
     */
    val serial: String get() = info?.serial.orEmpty()

    /**
     * Map keys are written with toString, so a channelPlaces entry with key 2 is stored under "2".
     */
    val json: JSONValue get() = JSONValue.compact(
        "id" to id, "name" to name, "vendor" to vendor.rawValue, "host" to host,
        "port" to port, "rtspPort" to rtspPort, "user" to user,
        "info" to info?.json, "channels" to channels.map { it.json }, "siteID" to siteID,
        "notes" to notes, "password" to password, "layout" to layout?.json,
        "snapshots" to snapshots.map { it.json }, "cloud" to cloud, "accountID" to accountID,
        "httpCamera" to httpCamera?.json, "kind" to kind?.rawValue,
        "interfaces" to interfaces?.map { it.json },
        "place" to place?.json, "channelPlaces" to channelPlaces?.mapKeys { it.key.toString() }?.mapValues { it.value.json },
    )

    data class Layout(
        val inLive: Boolean, val hiddenInGrid: List<Int>, val gridQuality: StreamQuality, val liveTransport: String,
        val channelStreams: Map<Int, StreamQuality>? = null, val eventsWhenHidden: Boolean? = null,
    ) {
        val json: JSONValue get() = JSONValue.compact(
            "inLive" to inLive, "hiddenInGrid" to hiddenInGrid, "gridQuality" to gridQuality.rawValue,
            "liveTransport" to liveTransport, "channelStreams" to channelStreams?.mapKeys { it.key.toString() }?.mapValues { it.value.rawValue },
            "eventsWhenHidden" to eventsWhenHidden,
        )

        companion object {
            // The return null inside the map and associate lambdas leaves of() itself, because
            // those functions are inline. A single non-integer entry in hiddenInGrid, or a stream
            // key such as "a", makes the whole layout null.
            fun of(json: JSONValue): Layout? { return Layout(
                json["inLive"]?.bool ?: return null, json["hiddenInGrid"]?.array?.map { it.int ?: return null } ?: return null,
                quality(json["gridQuality"]) ?: return null, json["liveTransport"]?.string ?: return null,
                json.present("channelStreams")?.let { it.obj ?: return null }?.entries
                    ?.associate { (key, value) -> (key.toIntOrNull() ?: return null) to (quality(value) ?: return null) },
                json.present("eventsWhenHidden")?.let { it.bool ?: return null }
            ) }

            // Finds the enum entry whose rawValue equals the JSON string. A missing value, a
            // non-string value or an unknown string gives null.
            private fun quality(json: JSONValue?): StreamQuality? =
                StreamQuality.entries.find { it.rawValue == json?.string }
        }
    }

    companion object {
        /**
         * Requires rtspPort in the JSON even though the constructor defaults it to 554. The id,
         * siteID and accountID fields must read as a uuid. channelPlaces keys are parsed back to
         * Int, so "3" becomes 3, and a key that is not a number, such as "x", makes the whole
         * device null.
         */
        fun of(json: JSONValue): ExchangeDevice? { return ExchangeDevice(
            json["id"]?.uuid ?: return null, json["name"]?.string ?: return null,
            Vendor.entries.find { it.rawValue == json["vendor"]?.string } ?: return null,
            json["host"]?.string ?: return null, json["port"]?.int ?: return null,
            json["rtspPort"]?.int ?: return null, json["user"]?.string ?: return null,
            json.present("info")?.let { DeviceInfo.of(it) ?: return null },
            json["channels"]?.array?.map { ChannelInfo.of(it) ?: return null } ?: return null,
            json.present("siteID")?.let { it.uuid ?: return null }, json["notes"]?.string ?: return null,
            json.present("password")?.let { it.string ?: return null },
            json.present("layout")?.let { Layout.of(it) ?: return null },
            json["snapshots"]?.array?.map { ExchangeSnapshot.of(it) ?: return null } ?: return null,
            json.present("cloud")?.let { it.bool ?: return null },
            json.present("accountID")?.let { it.uuid ?: return null },
            json.present("httpCamera")?.let { HTTPCameraSetup.of(it) },
            json.present("kind")?.let { DeviceKind.of(it.string) ?: return null },
            json.present("interfaces")?.let { it.array ?: return null }?.map { DeviceInterface.of(it) ?: return null },
            json.present("place")?.let { DevicePlace.of(it) },
            json.present("channelPlaces")?.let { it.obj ?: return null }?.entries
                ?.associate { (key, value) -> (key.toIntOrNull() ?: return null) to DevicePlace.of(value) }
        ) }
    }
}
