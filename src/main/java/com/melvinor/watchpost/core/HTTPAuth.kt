package com.melvinor.watchpost.core

/**
 * The answer to an HTTP (or RTSP) `401` challenge for one user, shared by every request of a
 * connection. [accept] takes the `WWW-Authenticate` value; from then on [authorization] gives the
 * `Authorization` value for each request: Digest (RFC 7616/2617, qop=auth with a counted nc and
 * a fresh cnonce) when the host asks for it, Basic otherwise. Before any challenge it gives null,
 * so the first request always goes out without credentials.
 */
class HTTPAuth(
    private val user: String,
    private val password: String,
) {
    /** The challenge last accepted: its scheme is [scheme], its parameters these. */
    var challenge: Map<String, String>? = null
        private set
    private var scheme: String = ""
    private var nc = 0

    /**
     * Takes a `WWW-Authenticate` value. True when a retry with credentials is worth sending:
     * a Basic or a Digest challenge (Digest with a nonce other than the one already answered,
     * unless the host marks it stale). False for a scheme it cannot answer.
     */
    @Synchronized
    fun accept(header: String): Boolean {
        val name = header.trim().substringBefore(' ').lowercase()
        val params = parse(header)
        return when (name) {
            "digest" -> {
                val nonce = params["nonce"] ?: return false
                if (hash(params["algorithm"]) == null) return false
                val again = scheme == "digest" && challenge?.get("nonce") == nonce &&
                    params["stale"]?.lowercase() != "true"
                scheme = name
                challenge = params
                if (again) return false
                nc = 0
                true
            }
            "basic" -> {
                val again = scheme == "basic"
                scheme = name
                challenge = params
                !again
            }
            else -> false
        }
    }

    /** The `Authorization` value for [method] on [uri], or null before any challenge. */
    @Synchronized
    fun authorization(method: String, uri: String): String? {
        val params = challenge ?: return null
        return when (scheme) {
            "digest" -> digest(params, method, uri)
            "basic" -> "Basic " + java.util.Base64.getEncoder()
                .encodeToString("$user:$password".encodeToByteArray())
            else -> null
        }
    }

    private fun digest(params: Map<String, String>, method: String, uri: String): String? {
        val algorithm = params["algorithm"]
        val h = hash(algorithm) ?: return null
        val realm = params["realm"].orEmpty()
        val nonce = params["nonce"] ?: return null
        val opaque = params["opaque"]
        // Only qop=auth is answered; a host offering just auth-int is answered the RFC 2069 way.
        val qop = params["qop"]?.split(',')?.map { it.trim().lowercase() }
            ?.firstOrNull { it == "auth" }
        val cnonce = PlatformRandom.bytes(8).toHex()
        nc += 1
        val count = nc.toString(16).padStart(8, '0')
        var ha1 = h("$user:$realm:$password")
        if (algorithm?.lowercase()?.endsWith("-sess") == true) ha1 = h("$ha1:$nonce:$cnonce")
        val ha2 = h("$method:$uri")
        val response = if (qop != null) {
            h("$ha1:$nonce:$count:$cnonce:$qop:$ha2")
        } else {
            h("$ha1:$nonce:$ha2")
        }
        val fields = mutableListOf(
            "username=\"${quoted(user)}\"",
            "realm=\"${quoted(realm)}\"",
            "nonce=\"${quoted(nonce)}\"",
            "uri=\"${quoted(uri)}\"",
        )
        if (algorithm != null) fields += "algorithm=$algorithm"
        fields += "response=\"$response\""
        if (opaque != null) fields += "opaque=\"${quoted(opaque)}\""
        if (qop != null) {
            fields += "qop=$qop"
            fields += "nc=$count"
            fields += "cnonce=\"$cnonce\""
        }
        return "Digest " + fields.joinToString(", ")
    }

    companion object {
        /**
         * The parameters of a challenge, keys lower-cased, quotes and escapes removed:
         * `Digest realm="cam", nonce="abc", qop="auth"` gives realm → cam, nonce → abc, qop → auth.
         */
        fun parse(s: String): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            var text = s.trim()
            // The scheme is the first token, unless the value starts straight with a parameter.
            val space = text.indexOf(' ')
            if (space > 0 && !text.substring(0, space).contains('=')) text = text.substring(space + 1)
            var i = 0
            while (i < text.length) {
                while (i < text.length && (text[i] == ' ' || text[i] == ',' || text[i] == '\t')) i++
                val eq = text.indexOf('=', i)
                if (eq < 0) break
                val key = text.substring(i, eq).trim().lowercase()
                i = eq + 1
                while (i < text.length && text[i] == ' ') i++
                val value = StringBuilder()
                if (i < text.length && text[i] == '"') {
                    i++
                    while (i < text.length && text[i] != '"') {
                        if (text[i] == '\\' && i + 1 < text.length) i++
                        value.append(text[i])
                        i++
                    }
                    i++ // closing quote
                } else {
                    while (i < text.length && text[i] != ',') value.append(text[i++])
                }
                if (key.isNotEmpty()) out[key] = value.toString().trim()
            }
            return out
        }

        /** Lowercase hex MD5 of the UTF-8 bytes of [s]. */
        fun md5Hex(s: String): String = PlatformDigest.md5(s.encodeToByteArray()).toHex()

        private fun sha256Hex(s: String): String = PlatformDigest.sha256(s.encodeToByteArray()).toHex()

        /** The hash an algorithm names (absent means MD5), or null for one not known. */
        private fun hash(algorithm: String?): ((String) -> String)? =
            when (algorithm?.uppercase()?.removeSuffix("-SESS")) {
                null, "MD5" -> ::md5Hex
                "SHA-256" -> ::sha256Hex
                else -> null
            }

        private fun quoted(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")
    }
}
