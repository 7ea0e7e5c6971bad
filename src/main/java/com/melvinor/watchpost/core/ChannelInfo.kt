/*
 * Holds one device channel and converts it to and from JSONValue: json writes the five scalar
 * fields, and of reads them back. of returns null unless number, name and a known status string
 * are all present.
 */
package com.melvinor.watchpost.core

/** One channel as reported by the device, with its status. */
data class ChannelInfo(
    val number: Int,
    val name: String,
    val status: Status,
    val resolution: String? = null,
    val sourceHost: String? = null,
    /** Stream URLs per quality. Not part of [json] and never set by [of]. */
    val streams: Map<StreamQuality, String>? = null,
) {
    /**
     * The id is the channel number alone, so two channels with the same number share an id.
     */
    val id: Int get() = number

    enum class Status(val rawValue: String) {
        Online("online"),
        Offline("offline"),
        NotConfigured("notConfigured"),
        Unknown("unknown"),
    }

    val json: JSONValue
        get() = JSONValue.compact(
            "number" to number, "name" to name, "status" to status.rawValue,
            "resolution" to resolution, "sourceHost" to sourceHost,
        )

    companion object {
        fun of(json: JSONValue): ChannelInfo? {
            val n = json["number"]?.int ?: return null
            val name = json["name"]?.string ?: return null
            // A missing status, or one that matches no rawValue, rejects the whole channel rather
            // than falling back to Unknown.
            val status = Status.entries.firstOrNull {
                it.rawValue == json["status"]?.string
            } ?: return null
            return ChannelInfo(
                number = n, name = name, status = status,
                resolution = json["resolution"]?.string,
                sourceHost = json["sourceHost"]?.string,
            )
        }
    }
}
