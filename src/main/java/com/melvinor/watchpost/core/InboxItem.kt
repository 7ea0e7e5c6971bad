package com.melvinor.watchpost.core

/**
 * A member's local view of one inbox entry: an invite or a parcel, with its direction, status and
 * timestamps. `kind` is fact (invite vs parcel); `mail` is an advisory delivery signal.
 */
data class InboxItem(
    val id: String, // envelope / invite id
    val kind: EnvelopeKind, // invite vs parcel (fact)
    val direction: InboxDirection, // incoming vs outgoing (fact)
    val from: String, // sender id
    val to: String, // recipient id
    val status: InboxStatus,
    val created: Double,
    val updated: Double,
    val expires: Double, // expiry (epoch seconds)
    val size: Int,
    val mail: InboxMail?, // advisory delivery signal (null when absent or unknown)
) {
    companion object {
        /** Decode one listed item; null = a required field missing or unknown.
         *  `mail` is optional and null when absent. */
        fun of(json: JSONValue): InboxItem? {
            // The id must pass getUuid; if it does not, the whole item is dropped, not just the
            // field.
            val id = (json["id"] ?: return null).uuid ?: return null
            val kind = EnvelopeKind.of(json["kind"]?.string ?: return null) ?: return null
            val direction = InboxDirection.of(json["direction"]?.string ?: return null) ?: return null
            val from = json["from"]?.string ?: return null
            val to = json["to"]?.string ?: return null
            val status = InboxStatus.of(json["status"]?.string ?: return null) ?: return null
            val created = json["created"]?.double ?: return null
            val updated = json["updated"]?.double ?: return null
            val expires = json["expires"]?.double ?: return null
            val size = json["size"]?.int ?: return null
            // Absent mail gives null. Mail that is present but not a string rejects the whole
            // item. An unknown string gives null mail and the item is kept.
            val mail =
                (json.present("mail")?.let { it.string ?: return null })?.let { InboxMail.of(it) }
            return InboxItem(
                id, kind, direction, from, to, status, created, updated, expires, size, mail,
            )
        }
    }
}
