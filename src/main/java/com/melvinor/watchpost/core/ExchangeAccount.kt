package com.melvinor.watchpost.core

/**
 * Account token carried in an exchange file.
 */
data class ExchangeAccount(
    val id: String,
    val login: String,
    val host: String,
    val password: String? = null,
) {
    /**
     * Built through JSONValue.compact, the same form that of reads back.
     */
    val json: JSONValue
        get() = JSONValue.compact(
            "id" to id,
            "login" to login,
            "host" to host,
            "password" to password,
        )

    /** Same host and case-insensitive login. */
    internal fun isSame(other: ExchangeAccount): Boolean =
        host == other.host && login.equals(other.login, ignoreCase = true)

    companion object {
        // Returns null unless id reads as a UUID and login and host are strings.
        fun of(json: JSONValue): ExchangeAccount? { return ExchangeAccount(
            id = json["id"]?.uuid ?: return null,
            login = json["login"]?.string ?: return null,
            host = json["host"]?.string ?: return null,
            // An absent password is allowed; one that is present but not a string is rejected.
            password = json.present("password")?.let { it.string ?: return null },
        ) }
    }
}
