/*
 * Reads a relay's self-description from a JSON object, or from a wphub1: code that wraps the same
 * JSON in base64url. The JSON reader checks field types and port ranges only. The code reader also
 * requires a valid tunnel key and a certificate that HubRelay.pin accepts.
 */
package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/** What a relay tells about itself. Host and admin are optional. */
data class HubDescription(
    val relayPort: Int,
    val certificate: String,
    val tunnelPort: Int,
    val tunnelKey: String,
    val host: String? = null,
    val admin: String? = null,
) {
    override fun toString(): String = "HubDescription(${host ?: "-"}, relay :$relayPort, tunnel :$tunnelPort)"

    companion object {
        const val PREFIX = "wphub1:"

        fun of(json: JSONValue): HubDescription? {
            // Ports outside 0 to 65535 are rejected; 0 is accepted.
            val relayPort = json.get("relayPort")?.int?.takeIf { it in 0 until 65536 } ?: return null
            val certificate = json.get("certificate")?.string ?: return null
            val tunnelPort = json.get("tunnelPort")?.int?.takeIf { it in 0 until 65536 } ?: return null
            val tunnelKey = json.get("tunnelKey")?.string ?: return null
            // Absent is fine; present but not a string is not.
            val host = json.present("host")?.let { it.string ?: return null }
            val admin = json.present("admin")?.let { it.string ?: return null }
            return HubDescription(relayPort, certificate, tunnelPort, tunnelKey, host, admin)
        }

        /** The wphub1: string: base64url of the same JSON, with or without
         *  padding. */
        @OptIn(ExperimentalEncodingApi::class)
        fun of(code: String): HubDescription? {
            val trimmed = code.trim()
            if (!trimmed.startsWith(PREFIX)) {
                return null
            }
            // Maps the base64url alphabet to the standard one before decoding.
            val body = trimmed.removePrefix(PREFIX).replace('-', '+').replace('_', '/')
            // Pads to a multiple of four: a 10-character body gets two '=', an 8-character one
            // none.
            val padded = body + "=".repeat((4 - body.length % 4) % 4)
            // Malformed base64 yields null instead of throwing.
            val bytes = runCatching { Base64.decode(padded) }.getOrNull() ?: return null
            val value = JSONValue.parse(bytes) ?: return null
            val description = of(value) ?: return null
            // Only the code form demands a real tunnel key and a parsable pin; of(json) accepts
            // any strings.
            if (WireGuardKey.isKey(description.tunnelKey) && HubRelay.pin(description.certificate) != null) {
                return description
            }
            return null
        }
    }
}
