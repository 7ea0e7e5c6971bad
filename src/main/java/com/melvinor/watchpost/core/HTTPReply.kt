package com.melvinor.watchpost.core

/**
 * A whole HTTP/1.0 (or RTSP/1.0) reply as read off a raw connection: status, headers with
 * lower-case names, and the body as text.
 */
data class HTTPReply(
    val status: Int,
    val headers: Map<String, String>,
    val body: String,
) {
    /** The Content-Type header, empty when there is none. */
    val contentType: String get() = headers["content-type"].orEmpty()

    val server: String? get() = headers["server"]?.takeIf { it.isNotEmpty() }

    /** The page's `<title>`, trimmed; null when missing or blank. */
    val title: String?
        get() = titlePattern.find(body)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

    /** The realm of the WWW-Authenticate challenge, if the reply asks for a login. */
    val realm: String?
        get() = headers["www-authenticate"]?.let { realmPattern.find(it)?.groupValues?.get(1) }?.takeIf { it.isNotEmpty() }

    companion object {
        private val titlePattern = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val realmPattern = Regex("realm=\"([^\"]*)\"", RegexOption.IGNORE_CASE)

        /**
         * Null unless [data] starts with an `HTTP/` or `RTSP/` status line and a numeric status.
         * Without a blank line after the headers the body is empty.
         */
        fun parse(data: ByteArray): HTTPReply? {
            val text = data.decodeToString()
            val split = text.indexOf("\r\n\r\n").takeIf { it >= 0 }?.let { it to it + 4 }
                ?: text.indexOf("\n\n").takeIf { it >= 0 }?.let { it to it + 2 }
            val head = if (split != null) text.substring(0, split.first) else text
            val body = if (split != null) text.substring(split.second) else ""
            val lines = head.lines().map { it.trimEnd('\r') }
            val statusLine = lines.firstOrNull() ?: return null
            if (!statusLine.startsWith("HTTP/") && !statusLine.startsWith("RTSP/")) return null
            val status = statusLine.split(' ').getOrNull(1)?.toIntOrNull() ?: return null
            val headers = LinkedHashMap<String, String>()
            for (line in lines.drop(1)) {
                val colon = line.indexOf(':')
                if (colon <= 0) continue
                // A repeated header keeps its first value.
                headers.getOrPut(line.substring(0, colon).trim().lowercase()) { line.substring(colon + 1).trim() }
            }
            return HTTPReply(status, headers, body)
        }
    }
}
