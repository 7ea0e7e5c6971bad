// A plain stand-in for a camera's login check (HTTP/RTSP Basic or Digest, RFC 7616/2617 with MD5 and qop=auth),
// used by the RTSP and HTTP camera stand-ins so the app's code can run in tests and the start; not a real device's.
package com.melvinor.watchpost.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Checks the `Authorization` header of a request against one [user] and [password]. With [user] null every
 * request passes. [scheme] picks what [challenge] offers; an answer in that scheme is checked for real (the Basic
 * pair, or the Digest response over method, uri, nonce, nc and cnonce).
 */
class StandInAuth(
    val user: String?,
    val password: String?,
    val scheme: Scheme = Scheme.Digest,
    val realm: String = "stand-in",
) {
    enum class Scheme { Basic, Digest }

    /** The nonce this stand-in hands out; a Digest answer must carry it. */
    val nonce: String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** True when the request may pass: no login is asked for, or [authorization] answers it rightly. */
    fun check(method: String, uri: String, authorization: String?): Boolean {
        if (user == null) return true
        val value = authorization?.trim() ?: return false
        val name = value.substringBefore(' ').lowercase()
        return when {
            scheme == Scheme.Basic && name == "basic" ->
                runCatching { String(Base64.getDecoder().decode(value.substringAfter(' ').trim())) }
                    .getOrNull() == "$user:${password.orEmpty()}"
            scheme == Scheme.Digest && name == "digest" -> digest(method, uri, params(value.substringAfter(' ')))
            else -> false
        }
    }

    /** The `WWW-Authenticate` value for a 401. */
    fun challenge(): String = when (scheme) {
        Scheme.Basic -> "Basic realm=\"$realm\""
        Scheme.Digest -> "Digest realm=\"$realm\", nonce=\"$nonce\", algorithm=MD5, qop=\"auth\""
    }

    private fun digest(method: String, uri: String, p: Map<String, String>): Boolean {
        if (p["username"] != user || p["realm"] != realm || p["nonce"] != nonce || p["uri"] != uri) return false
        val ha1 = md5("$user:$realm:${password.orEmpty()}")
        val ha2 = md5("$method:$uri")
        val qop = p["qop"]
        val expected = if (qop != null) {
            val nc = p["nc"] ?: return false
            val cnonce = p["cnonce"] ?: return false
            md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")
        } else {
            md5("$ha1:$nonce:$ha2")
        }
        return p["response"]?.lowercase() == expected
    }

    companion object {
        fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /** `a="b", c=d` into a map with lower-case keys and quotes removed. */
        fun params(s: String): Map<String, String> {
            val out = HashMap<String, String>()
            val re = Regex("""([A-Za-z0-9_-]+)\s*=\s*("((?:[^"\\]|\\.)*)"|[^,\s]*)""")
            for (m in re.findAll(s)) {
                val quoted = m.groups[3]?.value
                out[m.groupValues[1].lowercase()] = quoted?.replace(Regex("""\\(.)"""), "$1") ?: m.groupValues[2]
            }
            return out
        }
    }
}
