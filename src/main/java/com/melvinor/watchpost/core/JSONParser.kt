/*
 * Turns JSON text into JSONValue trees by recursive descent over one shared cursor, pos. value()
 * skips whitespace and then picks obj, array, string, a literal or number by the first character.
 * Containers call value() for each element, so nesting recurses, and each method leaves pos just
 * past what it read. Any error throws Malformed, which parseJSON catches and turns into null after
 * also requiring that only whitespace follows the value.
 */
package com.melvinor.watchpost.core

/**
 * A small recursive-descent JSON parser. Any syntax error throws [Malformed].
 */
private class JSONParser(private val text: String) {
    /**
     * Index of the next unread character; every method moves it forward and none moves it back.
     */
    private var pos = 0

    val atEnd: Boolean get() = pos >= text.length

    fun skipSpace() {
        while (pos < text.length &&
            (text[pos] == ' ' || text[pos] == '\n' || text[pos] == '\r' || text[pos] == '\t')
        ) pos++
    }

    fun value(): JSONValue {
        skipSpace()
        if (atEnd) throw Malformed()
        return when (text[pos]) {
            '{' -> obj()
            '[' -> array()
            '"' -> JSONValue.Text(string())
            't' -> literal("true", JSONValue.Bool(true))
            'f' -> literal("false", JSONValue.Bool(false))
            'n' -> literal("null", JSONValue.Null)
            else -> number()
        }
    }

    /**
     * The whole word must match at pos, so "tru" throws, while for "trueX" the X is left for the
     * caller to reject.
     */
    private fun literal(word: String, value: JSONValue): JSONValue {
        if (!text.startsWith(word, pos)) throw Malformed()
        pos += word.length
        return value
    }

    /**
     * The empty case is handled first because the loop demands a key. A trailing comma as in
     * {"a":1,} throws at the quote check, and a repeated key keeps its last value.
     */
    private fun obj(): JSONValue {
        pos++
        val fields = mutableMapOf<String, JSONValue>()
        skipSpace()
        if (peek() == '}') {
            pos++
            return JSONValue.Object(fields)
        }
        while (true) {
            skipSpace()
            if (peek() != '"') throw Malformed()
            val key = string()
            skipSpace()
            if (peek() != ':') throw Malformed()
            pos++
            fields[key] = value()
            skipSpace()
            when (peek()) {
                ',' -> pos++
                '}' -> {
                    pos++
                    return JSONValue.Object(fields)
                }
                else -> throw Malformed()
            }
        }
    }

    /**
     * A trailing comma as in [1,] sends ']' to value(), which falls to number() and throws on the
     * empty slice.
     */
    private fun array(): JSONValue {
        pos++
        val items = mutableListOf<JSONValue>()
        skipSpace()
        if (peek() == ']') {
            pos++
            return JSONValue.Array(items)
        }
        while (true) {
            items += value()
            skipSpace()
            when (peek()) {
                ',' -> pos++
                ']' -> {
                    pos++
                    return JSONValue.Array(items)
                }
                else -> throw Malformed()
            }
        }
    }

    /**
     * Throwing here at the end of the text turns unterminated input into Malformed rather than an
     * index error.
     */
    private fun peek(): Char = if (atEnd) throw Malformed() else text[pos]

    private fun string(): String {
        pos++
        val out = StringBuilder()
        while (true) {
            val c = peek()
            pos++
            when (c) {
                '"' -> return out.toString()
                '\\' -> {
                    val escape = peek()
                    pos++
                    when (escape) {
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            if (pos + 4 > text.length) throw Malformed()
                            val hex = text.substring(pos, pos + 4)
                            val code = hex.toIntOrNull(16) ?: throw Malformed()
                            out.append(code.toChar())
                            pos += 4
                        }
                        // Any other escaped character stands for itself.
                        else -> out.append(escape)
                    }
                }
                else -> out.append(c)
            }
        }
    }

    private fun number(): JSONValue {
        val start = pos
        while (pos < text.length &&
            (text[pos].isDigit() || "+-.eE".contains(text[pos]))
        ) pos++
        val slice = text.substring(start, pos)
        val d = slice.toDoubleOrNull() ?: throw Malformed()
        return JSONValue.Number(d)
    }

    class Malformed : Exception()
}

/** The value that [text] holds, or null when it is not JSON or has more than one value. */
internal fun parseJSON(text: String): JSONValue? = try {
    // For "1 2" the value 1 is read, but '2' remains after the spaces, so Malformed is thrown and
    // the result is null.
    JSONParser(text).run { value().also { skipSpace(); if (!atEnd) throw JSONParser.Malformed() } }
} catch (_: JSONParser.Malformed) {
    null
}
