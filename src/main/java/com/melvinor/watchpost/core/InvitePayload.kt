/*
 * Builds and reads the JSON form of an invitation. `json` writes the nested Invite, the sender and
 * a version number. `of` reads them back and returns null as soon as any required field is missing
 * or has the wrong type. The time is shifted by REFERENCE_DATE in opposite directions on the two
 * sides, so a value that is written and then read back ends where it began.
 */
package com.melvinor.watchpost.core

/**
 * The JSON body of an invitation: the invite itself plus who sent it and when.
 * `sentAt` is written relative to 2001-01-01 and converted back on reading.
 */
data class InvitePayload(
    val title: String,
    val from: EnvelopeSender,
    val sentAt: Double = currentTime(),
    val invite: Invite,
    /** Payload format version. */
    val v: Int = CURRENT_VERSION,
) {
    data class Invite(val id: String, val hub: String, val sites: List<String>, val days: Int?) {
        val json: JSONValue
            get() =
                JSONValue.compact(
                    "id" to id,
                    "hub" to hub,
                    "sites" to sites,
                    "days" to days,
                )

        companion object {
            fun of(json: JSONValue): Invite? {
                // The id must read as a uuid, not merely as any string.
                val id = json["id"]?.uuid ?: return null
                val hub = json["hub"]?.string ?: return null
                // The `return null` inside map returns from `of` itself, so a single non-string
                // site rejects the whole invite.
                val sites = json["sites"]?.array?.let { values ->
                    values.map { it.string ?: return null }
                } ?: return null
                // If present yields a value that is not an int, the invite is rejected; otherwise
                // days stays null.
                val days = json.present("days")?.let { value ->
                    (value.int ?: return null)
                }
                return Invite(id, hub, sites, days)
            }
        }
    }

    val json: JSONValue
        get() =
            JSONValue.obj(
                "v" to v,
                "title" to title,
                "from" to from.json,
                "sentAt" to (sentAt - REFERENCE_DATE),
                "invite" to invite.json,
            )

    companion object {
        const val CURRENT_VERSION = 1

        fun of(json: JSONValue): InvitePayload? {
            // Every field must be present, v included, and v is taken as read without being
            // compared to CURRENT_VERSION.
            return InvitePayload(
                title = json["title"]?.string ?: return null,
                from = json["from"]?.let { EnvelopeSender.of(it) } ?: return null,
                sentAt = (json["sentAt"]?.double ?: return null) + REFERENCE_DATE,
                invite = json["invite"]?.let { Invite.of(it) } ?: return null,
                v = json["v"]?.int ?: return null,
            )
        }
    }
}
