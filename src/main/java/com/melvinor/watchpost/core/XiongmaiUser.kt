package com.melvinor.watchpost.core

/** A user account on a Xiongmai device. */
data class XiongmaiUser(
    val name: String,
    val group: String,
    val memo: String = "",
    val permissions: List<String>,
    /** Stored password hash, sent back as the record's Password. */
    val passwordHash: String = "",
    /** Built-in account. */
    val isReserved: Boolean = false,
    /** The record's Sharable flag. */
    val isSharable: Boolean = true,
) {
    /**
     * The name doubles as the id, so two records with the same name count as one account.
     */
    val id: String get() = name

    /** The record in the device's JSON shape. */
    val json: JSONValue
        get() = JSONValue.Object(
            mapOf(
                "AuthorityList" to JSONValue.Array(permissions.map(JSONValue::Text)),
                "Group" to JSONValue.Text(group),
                "Memo" to JSONValue.Text(memo),
                "Name" to JSONValue.Text(name),
                "Password" to JSONValue.Text(passwordHash),
                "Reserved" to JSONValue.Bool(isReserved),
                "Sharable" to JSONValue.Bool(isSharable),
            ),
        )

    companion object {
        /** Reads a record; null when it has no usable name. Missing fields take the
         *  defaults: "" for text, an empty list, Reserved false and Sharable true. */
        fun fromJson(json: JSONValue): XiongmaiUser? {
            // A missing or empty Name rejects the whole record, because the name is its id.
            val name = json["Name"]?.string?.takeIf { it.isNotEmpty() } ?: return null
            // Reads back every field that json writes, so Password keeps the stored hash when a
            // record is sent back unchanged.
            return XiongmaiUser(
                name = name,
                group = json["Group"]?.string ?: "",
                memo = json["Memo"]?.string ?: "",
                permissions = json["AuthorityList"]?.stringArray ?: emptyList(),
                passwordHash = json["Password"]?.string ?: "",
                isReserved = json["Reserved"]?.bool ?: false,
                isSharable = json["Sharable"]?.bool ?: true,
            )
        }
    }
}
