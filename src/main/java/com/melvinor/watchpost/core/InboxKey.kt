package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64

/**
 * A shared public key under a display name.
 */
class InboxKey(
    /** Key identifier. */
    val id: String,
    /** The public key bytes (decoded from base64). */
    val publicKey: ByteArray,
    /** Display name; empty when absent. */
    val name: String,
) {
    override fun equals(other: Any?): Boolean =
        other is InboxKey && id == other.id && name == other.name && publicKey.contentEquals(other.publicKey)

    /**
     * Leaving out name still agrees with equals, because equal keys always share id and bytes.
     */
    override fun hashCode(): Int = 31 * id.hashCode() + publicKey.contentHashCode()

    companion object {
        /** Decode one listed key; null = a required field missing / not valid base64. */
        fun of(json: JSONValue): InboxKey? {
            val id = json["id"]?.string ?: return null
            // An absent name becomes empty, but a name that is present and not a string rejects
            // the key.
            val name = json.present("name")?.let { it.string ?: return null } ?: ""
            // Invalid base64 throws inside runCatching and becomes null, so a malformed public key
            // rejects the key.
            val publicKey = runCatching { Base64.decode(json.present("public")?.let { it.string ?: return null } ?: "") }.getOrNull() ?: return null
            return InboxKey(id, publicKey, name)
        }
    }
}
