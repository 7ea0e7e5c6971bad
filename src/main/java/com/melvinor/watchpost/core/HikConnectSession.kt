/*
 * Holds a login session whose sessionID is a dot-separated token. The claims in its second part
 * are decoded again on every access to give the user ID and expiry. The session round-trips
 * through JSON via json and of.
 */
package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64

data class HikConnectSession(
    val sessionID: String,
    val refreshID: String,
    val apiDomain: String,
) {
    private val claims: JSONValue
        get() {
            val parts = sessionID.split('.')
            // A malformed token yields empty claims, so userID is "" and expires is null.
            if (parts.size < 2) return JSONValue.Object(emptyMap())
            // Maps the URL-safe alphabet to the standard one and pads to a multiple of four, so a
            // length of 22 gains two "=".
            var b64 = parts[1].replace('-', '+').replace('_', '/')
            while (b64.length % 4 != 0) b64 += "="
            val data = try {
                Base64.Default.decode(b64)
            } catch (_: IllegalArgumentException) {
                return JSONValue.Object(emptyMap())
            }
            return JSONValue.parse(data) ?: JSONValue.Object(emptyMap())
        }

    val userID: String
        get() = claims.get("aud")?.string ?: ""

    val expires: Double?
        // A non-numeric `exp` yields null.
        get() = (claims.get("exp") as? JSONValue.Number)?.value

    fun isFresh(margin: Double = 600.0, now: Double = nowSeconds()): Boolean {
        if (sessionID.isEmpty()) return false
        // A token without exp counts as fresh.
        val expires = expires ?: return true
        // With the default margin, exp must lie more than ten minutes ahead.
        return expires > now + margin
    }

    val json: JSONValue
        get() = JSONValue.obj(
            "sessionID" to sessionID,
            "refreshID" to refreshID,
            "apiDomain" to apiDomain,
        )

    companion object {
        fun of(json: JSONValue): HikConnectSession? {
            // If any field is missing, the result is null.
            val sessionID = json.get("sessionID")?.string ?: return null
            val refreshID = json.get("refreshID")?.string ?: return null
            val apiDomain = json.get("apiDomain")?.string ?: return null
            return HikConnectSession(sessionID, refreshID, apiDomain)
        }
    }
}
