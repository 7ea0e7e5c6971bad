/*
 * Pulls host, port and request target out of URL strings by plain text splitting, and reads
 * percent escapes back to text. host and port share the authority helper, which gives null when
 * there is no "://"; pathAndQuery drops the fragment and returns a target that starts with '/'.
 */
package com.melvinor.watchpost.core

/** URL parsing the app needs. */
object URLParts {
    private fun authority(url: String): String? {
        val rest = url.substringAfter("://", "")
        if (rest.isEmpty()) return null
        // The authority ends at the first '/', '?' or '#', and anything up to the last '@' is
        // dropped as user info.
        val end = rest.indexOfAny(charArrayOf('/', '?', '#'))
        return rest.substring(0, if (end < 0) rest.length else end)
            .substringAfterLast('@')
    }

    fun host(url: String): String? {
        val authority = authority(url) ?: return null
        // A bracketed literal such as "[::1]:8080" yields "::1"; otherwise an empty host before
        // ':' gives null.
        return if (authority.startsWith("[")) authority.substring(1).substringBefore(']')
        else authority.substringBefore(':').takeIf { it.isNotEmpty() }
    }

    fun port(url: String): Int? {
        val authority = authority(url) ?: return null
        val rest = if (authority.startsWith("[")) authority.substringAfter(']', "")
            else authority.toCharArray().indexOfFirst { it == ':' }.let { idx ->
                if (idx < 0) "" else authority.substring(idx)
            }
        if (!rest.startsWith(":")) return null
        val port = rest.drop(1).toIntOrNull() ?: return null
        return port.takeIf { it in 0..65535 }
    }

    fun pathAndQuery(url: String): String {
        val rest = url.substringAfter("://", "")
        val start = rest.indexOfAny(charArrayOf('/', '?', '#'))
        val tail = rest.substring(if (start < 0) rest.length else start)
        val path = tail.substringBefore('#')
        // No path: address the root.
        return if (path.isEmpty() || path.startsWith("?")) "/" else path
    }

    /** The text with `%XX` escapes read back to utf-8. `%` with no valid escape after it fails. */
    fun String.percentDecoded(): String? {
        if (!this.contains('%')) return this
        val bytes = ByteArrayBuilder(this.length)
        var i = 0
        while (i < this.length) {
            val c = this[i]
            if (c == '%') {
                // The escape is cut at the string end, so a trailing "%4" fails the length check.
                val escape = this.substring(i + 1, minOf(i + 3, this.length))
                val byte = escape.takeIf { it.length == 2 }?.toIntOrNull(16) ?: return null
                bytes.append(byte.toByte())
                i += 3
            } else {
                // Other characters go in as their utf-8 bytes.
                bytes.append(c.toString().encodeToByteArray())
                i += 1
            }
        }
        val raw = bytes.toByteArray()
        val text = raw.decodeToString()
        // Bytes that are not utf-8 come back as replacement characters and fail this.
        return if (text.encodeToByteArray().contentEquals(raw)) text else null
    }
}
