package com.melvinor.watchpost.core

public data class HTTPAddress(val host: String, val port: Int, val path: String) {

    override fun toString(): String =
        "http://$host${if (port == DEFAULT_PORT) "" else ":$port"}$path"

    public companion object {
        private const val DEFAULT_PORT = 80

        fun of(string: String): HTTPAddress? {
            if (!string.startsWith(prefix = "http://", ignoreCase = true)) return null
            // The prefix is matched ignoring case, and 7 is its length.
            val rest = string.substring(startIndex = 7)
            val pathStart = rest.indexOfAny(chars = charArrayOf('/', '?', '#')).let {
                if (it < 0) rest.length else it
            }
            val authority = rest.substring(startIndex = 0, endIndex = pathStart)
            // Any user info up to the last '@' is dropped.
            val hostPort = authority.substringAfterLast(delimiter = '@')
            // A colon before the last ']' belongs to a bracketed IPv6 host, so "[::1]" gets port
            // 80 and "[::1]:8080" gets 8080.
            val colon = hostPort.lastIndexOf(':').let { if (it < hostPort.lastIndexOf(']')) -1 else it }
            val host = if (colon >= 0) hostPort.substring(0, colon) else hostPort
            val port = if (colon >= 0) {
                val segment = hostPort.substring(startIndex = colon + 1)
                // A non-numeric or empty port after the colon yields null.
                segment.toIntOrNull() ?: return null
            } else DEFAULT_PORT
            if (host.isEmpty()) return null
            // Path keeps query and fragment and may be empty.
            val path = rest.substring(startIndex = pathStart)
            return HTTPAddress(host, port, path)
        }
    }
}
