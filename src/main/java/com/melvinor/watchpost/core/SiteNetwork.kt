package com.melvinor.watchpost.core

/** A LAN one of the site's routers exposes to the remote side. */
data class SiteNetwork(val lan: String, val number: Int) {
    val seen: String get() = SiteNumbering.network(number)

    val json: JSONValue get() = JSONValue.obj(
        "lan" to lan,
        "number" to number
    )

    companion object {
        // Null when either field is absent; number is not checked against SiteNumbering.numbers.
        fun of(json: JSONValue): SiteNetwork? {
            val lan = json["lan"]?.string ?: return null
            val number = json["number"]?.int ?: return null
            return SiteNetwork(lan, number)
        }
    }
}
