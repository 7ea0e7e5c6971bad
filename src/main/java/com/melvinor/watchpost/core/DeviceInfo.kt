package com.melvinor.watchpost.core

/**
 * Identity of a device: its kind plus the model, serial and firmware it reports, with an
 * optional name and brand.
 */
data class DeviceInfo(
    val kind: Kind,
    val model: String,
    val serial: String,
    val firmware: String,
    val name: String? = null,
    val brand: String? = null,
) {
    /** `recorder` = a recorder; `camera` = a standalone camera. */
    enum class Kind(val rawValue: String) { Recorder("recorder"), Camera("camera") }

    val json: JSONValue
        get() = JSONValue.compact(
            "kind" to kind.rawValue, "model" to model, "serial" to serial, "firmware" to firmware,
            "name" to name, "brand" to brand,
        )

    companion object {
        fun of(json: JSONValue): DeviceInfo? {
            // A missing or unrecognised kind rejects the whole record.
            val kind = Kind.entries.firstOrNull { it.rawValue == json["kind"]?.string } ?: return null
            // Model, serial and firmware are required, and any one missing returns null. Name and
            // brand may be absent.
            return DeviceInfo(
                kind, json["model"]?.string ?: return null, json["serial"]?.string ?: return null,
                json["firmware"]?.string ?: return null, json["name"]?.string, json["brand"]?.string,
            )
        }
    }
}
