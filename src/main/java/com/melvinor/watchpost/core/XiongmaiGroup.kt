/*
 * Holds a user group read from JSON, keyed by its name, with memo and permission list defaulted
 * when absent.
 */
package com.melvinor.watchpost.core

data class XiongmaiGroup(
    val name: String,
    val memo: String,
    val permissions: List<String>
) {
    val id: String get() = name

    companion object {
        fun fromJson(json: JSONValue): XiongmaiGroup? {
            // A missing or empty Name rejects the whole entry with null, since the name also
            // serves as the id.
            val name = json["Name"]?.string?.takeIf { it.isNotEmpty() } ?: return null
            return XiongmaiGroup(
                name = name,
                memo = json["Memo"]?.string ?: "",
                permissions = json["AuthorityList"]?.stringArray ?: emptyList()
            )
        }
    }
}
