/*
 * Converts a package payload to and from JSON. Each json getter builds a compact object, nesting
 * the sender, access and export objects. Each of() rebuilds its type from a JSONValue and returns
 * null when a required field is missing or has the wrong kind. Times are Unix seconds in memory
 * and are shifted to a 2001-based offset on the wire.
 */
package com.melvinor.watchpost.core

/**
 * The payload of a .watchpost package.
 *
 * Dates are stored on the wire as seconds since 2001-01-01 (978307200 seconds after the Unix epoch).
 */
data class PackagePayload(
    val title: String,
    val from: EnvelopeSender,
    val sentAt: Double = currentTime(),
    val access: Access,
    val inviteID: String? = null,
    val export: RegistryExport,
    val v: Int = CURRENT_VERSION,
) {
    data class Access(
        val hub: String,
        val sites: List<String>,
        val until: Double?,
    ) {
        val json: JSONValue
            get() = JSONValue.compact(
                "hub" to hub,
                "sites" to sites,
                "until" to until?.let { it - 978307200.0 },
            )

        companion object {
            // A site entry that is not a string makes the whole of() return null, because the
            // return inside map leaves the enclosing function.
            fun of(json: JSONValue): Access? {
                val hub = json["hub"]?.string ?: return null
                val sites = json["sites"]?.array?.map { it.string ?: return null }
                    ?: return null
                // The wire offset is moved back to Unix time; for example, 1000.0 becomes
                // 978308200.0.
                val until = json.present("until")?.let { (it.double ?: return null) + 978307200.0 }
                return Access(hub, sites, until)
            }
        }
    }

    val json: JSONValue
        get() = JSONValue.compact(
            "v" to v,
            "title" to title,
            "from" to from.json,
            "sentAt" to sentAt - REFERENCE_DATE,
            "access" to access.json,
            "inviteID" to inviteID,
            "export" to export.json,
        )

    companion object {
        /** The payload version written by default. */
        const val CURRENT_VERSION = 1

        // The version is read from the JSON rather than defaulted, so a payload without v yields
        // null.
        fun of(json: JSONValue): PackagePayload? {
            return PackagePayload(
                title = json["title"]?.string ?: return null,
                from = EnvelopeSender.of(json["from"] ?: return null) ?: return null,
                sentAt = (json["sentAt"]?.double ?: return null) + REFERENCE_DATE,
                access = Access.of(json["access"] ?: return null) ?: return null,
                inviteID = json.present("inviteID")?.let { it.uuid ?: return null },
                export = RegistryExport.of(json["export"] ?: return null) ?: return null,
                v = json["v"]?.int ?: return null,
            )
        }
    }
}
