package com.melvinor.watchpost.core

/**
 * Parsed components of an RTSP URL. [absoluteString] carries no
 * credentials.
 */
class RTSPURL private constructor(
    val absoluteString: String,
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
) {
    companion object {
        /** Split userinfo and default the port to 554. Returns null when
         *  the URL has no scheme, no host or an unparsable port. */
        fun splitCredentials(string: String): RTSPURL? {
            // Without "://" after a non-empty scheme there is no authority to parse, so the URL is
            // rejected rather than guessed at.
            val schemeEnd = string.indexOf("://")
            if (schemeEnd <= 0) return null
            val scheme = string.substring(0, schemeEnd)
            val rest = string.substring(schemeEnd + 3)
            val hostEnd = rest.indexOfAny(charArrayOf('/', '?', '#')).let { if (it < 0) rest.length else it }
            val authority = rest.substring(0, hostEnd)
            val path = rest.substring(hostEnd)
            // The last '@' splits userinfo from host, so a raw '@' in the password survives:
            // "u:p@ss@cam" gives userinfo "u:p@ss".
            val at = authority.lastIndexOf('@')
            val userinfo = if (at < 0) "" else authority.substring(0, at)
            val hostport = authority.substring(at + 1)
            val colon = hostport.lastIndexOf(':').let { if (it < hostport.lastIndexOf(']')) -1 else it }
            val host = if (colon < 0) hostport else hostport.substring(0, colon)
            // "cam:8554" gives port 8554, and "cam" alone gives 554. A non-numeric port rejects
            // the whole URL.
            val port = if (colon < 0) 554 else (hostport.substring(colon + 1).toIntOrNull() ?: return null)
            if (host.isEmpty()) return null

            // The user runs up to the first ':' and the password takes the rest, so the password
            // may itself contain ':'.
            val user = percentDecoded(userinfo.substringBefore(':'))
            val password = if (userinfo.contains(':')) percentDecoded(userinfo.substringAfter(':')) else ""

            // Rebuilt from host, port and path only, so the userinfo never reaches absoluteString.
            return RTSPURL(
                absoluteString = "$scheme://$hostport$path",
                host = host,
                port = port,
                user = user,
                password = password,
            )
        }

        /** Percent-decode an RFC 3986 userinfo component. Literal
         *  UTF-8 bytes otherwise: '+' is NOT a space here. */
        internal fun percentDecoded(s: String): String {
            if (!s.contains('%')) return s
            val out = ByteArrayBuilder(s.length)
            var i = 0
            while (i < s.length) {
                // A '%' needs two following characters that parse as hex. A trailing or malformed
                // '%' is copied literally.
                val hex = if (s[i] == '%' && i + 3 <= s.length) {
                    s.substring(i + 1, i + 3).toIntOrNull(16)
                } else null
                if (hex != null) {
                    out.append(hex.toByte())
                    i += 3
                } else {
                    out.append(s[i].toString().encodeToByteArray())
                    i++
                }
            }
            // Bytes are collected first and decoded once, so multi-byte sequences decode together:
            // "%C3%A9" gives "é".
            return out.toByteArray().decodeToString()
        }

        /** Percent-encode userinfo for embedding back into an RTSP
         *  URL. Unreserved characters RFC 3986 allows in userinfo stay
         *  literal; everything else is %HH-escaped per UTF-8 byte. */
        fun percentEncoded(s: String): String {
            val out = StringBuilder()
            for (byte in s.encodeToByteArray()) {
                // Masking turns the signed byte into 0–255; a byte of -61 becomes 195 and is
                // written as "%C3".
                val value = byte.toInt() and 0xFF
                val c = value.toChar()
                // Bytes of 0x80 and above map to chars outside these ranges, so they are always
                // escaped.
                val unreserved = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-._~"
                if (unreserved) out.append(c)
                else out.append('%').append(value.toString(16).uppercase().padStart(2, '0'))
            }
            return out.toString()
        }
    }
}
