/*
 * Extracts a device serial from a scanned payload: the payload is split into candidate tokens, and
 * serial returns the first token that the chosen kind's validator accepts. CloudID accepts 8 to 32
 * ASCII letters and digits. HikConnect accepts one or two letters followed by digits, nine
 * characters in all, and a token containing a dash is judged by its last nine characters.
 */
package com.melvinor.watchpost.core

object SerialScan {
    enum class Kind { CloudID, HikConnect }

    fun serial(payload: String, kind: Kind): String? {
        for (token in tokens(payload)) {
            val candidate = when (kind) {
                Kind.CloudID -> cloudID(token)
                Kind.HikConnect -> hikConnect(token)
            }
            if (candidate != null) return candidate
        }
        return null
    }

    private fun tokens(payload: String): List<String> {
        var remaining = payload.trim()
        val out = mutableListOf<String>()
        if ("://" in remaining) {
            val rest = remaining.substringAfter("://")
            val body = rest.substringBefore('#').substringBefore('?').substringAfter('/', "")
            val query = rest.substringBefore('#').substringAfter('?', "")
            if (query.isNotEmpty()) {
                // Pairs without an equals sign are dropped, and an empty value such as id= is
                // filtered out later.
                out += query.split('&').mapNotNull { pair ->
                    pair.substringAfter('=', "").takeIf { pair.contains('=') }
                }
            }
            out += body.split('/').lastOrNull { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList()
            remaining = ""
        }
        val separators = charArrayOf()
        return (out + remaining).flatMap { it.split(*separators) }.filter { it.isNotEmpty() }
    }

    private fun cloudID(token: String): String? {
        if (token.length !in 8..32) return null
        if (!token.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }) return null
        return token
    }

    private fun hikConnect(token: String): String? {
        val upper = token.uppercase()
        if ("-" in upper) {
            val last = upper.removeSuffix("").takeLast(9)
            return if (isSerial(last)) last else null
        }
        return if (isSerial(upper)) upper else null
    }

    private fun isSerial(text: String): Boolean {
        if (text.length != 9) return false
        val letters = text.takeWhile { it in 'A'..'Z' || it in 'a'..'z' }
        val digits = text.drop(letters.length)
        return letters.length in 1..2 && digits.all { it in '0'..'9' }
    }
}
