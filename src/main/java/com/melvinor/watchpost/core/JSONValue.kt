package com.melvinor.watchpost.core

import java.nio.charset.CharacterCodingException
import kotlin.math.abs
import kotlin.math.floor

/**
 * Parses a path such as "a.b[2]" into Key(a), Key(b), Index(2). Returns null on a '[' with no ']'
 * or a bracket that does not hold an integer, such as "[]" or "[x]".
 */
fun jsonPath(parsing: String): List<JSONPathComponent>? {
    val components = mutableListOf<JSONPathComponent>()
    var index = 0
    while (index < parsing.length) {
        when (parsing[index]) {
            '.' -> index += 1

            '[' -> {
                val end = parsing.indexOf(']', index).takeIf { it >= 0 } ?: return null
                val portion = parsing.substring(index + 1, end)
                components += JSONPathComponent.Index(portion.toIntOrNull() ?: return null)
                index = end + 1
            }

            else -> {
                // A key runs to the next '.' or '[' or to the end.
                val end = parsing.indexOfAny(charArrayOf('.', '['), index).takeIf { it >= 0 } ?: parsing.length
                val value = parsing.substring(index, end)
                components += JSONPathComponent.Key(value)
                index = end
            }
        }
    }
    return components
}

/**
 * A dot goes before a key only if something precedes it, so [Key a, Index 0, Key b] gives
 * "a[0].b".
 */
val List<JSONPathComponent>.displayString: String
    get() {
        val builder = StringBuilder()
        for (component in this) {
            when (component) {
                is JSONPathComponent.Key -> {
                    val part = if (builder.isEmpty()) component.name else ".${component.name}"
                    builder.append(part)
                }

                is JSONPathComponent.Index ->
                    builder.append("[${component.index}]")
            }
        }
        return builder.toString()
    }


/** A JSON value, as devices, servers and the app's own files write it. Objects keep their key order. */
sealed class JSONValue {
    data class Text(val value: String) : JSONValue()
    data class Number(val value: Double) : JSONValue() {
        constructor(value: Int) : this(value.toDouble())
        constructor(value: Long) : this(value.toDouble())
    }
    data class Bool(val value: Boolean) : JSONValue()
    data object Null : JSONValue()
    data class Array(val items: List<JSONValue>) : JSONValue()
    data class Object(val fields: Map<String, JSONValue>) : JSONValue()

    /** A leaf that differs between two values; [old] or [new] is null where the path is missing. */
    data class Change(val path: List<JSONPathComponent>, val old: JSONValue?, val new: JSONValue?)

    operator fun get(key: String): JSONValue? = (this as? Object)?.fields?.get(key)

    operator fun get(index: Int): JSONValue? = (this as? Array)?.items?.getOrNull(index)

    operator fun get(path: List<JSONPathComponent>): JSONValue? =
        path.fold(this as JSONValue?) { value, component ->
            when (component) {
                is JSONPathComponent.Key -> value?.get(component.name)
                is JSONPathComponent.Index -> value?.get(component.index)
            }
        }

    /**
     * A copy with [value] at [path]; objects and arrays missing on the way are made, an array is
     * padded with nulls up to the index. A null [value] removes the key or element at the end of
     * the path.
     */
    fun setting(path: List<JSONPathComponent>, value: JSONValue?): JSONValue {
        val component = path.firstOrNull() ?: return value ?: Null
        val rest = path.drop(1)
        return when (component) {
            is JSONPathComponent.Key -> {
                val fields = obj ?: emptyMap()
                if (rest.isEmpty() && value == null) Object(fields - component.name)
                else Object(fields + (component.name to (fields[component.name] ?: Null).setting(rest, value)))
            }
            is JSONPathComponent.Index -> {
                val items = (array ?: emptyList()).toMutableList()
                val i = component.index
                if (rest.isEmpty() && value == null) {
                    if (i in items.indices) items.removeAt(i)
                } else if (i >= 0) {
                    while (items.size <= i) items += Null
                    items[i] = items[i].setting(rest, value)
                }
                Array(items)
            }
        }
    }

    val string: String? get() = (this as? Text)?.value
    val double: Double? get() = (this as? Number)?.value
    val int: Int? get() = (this as? Number)?.value?.takeIf { it.isFinite() }?.toInt()
    val bool: Boolean? get() = (this as? Bool)?.value
    val array: List<JSONValue>? get() = (this as? Array)?.items
    val obj: Map<String, JSONValue>? get() = (this as? Object)?.fields
    val stringArray: List<String>? get() = array?.mapNotNull { it.string }

    /** Text as it is, numbers without a needless ".0", null as nothing, containers as JSON. */
    val displayText: String
        get() = when (this) {
            is Text -> value
            is Number -> number(value)
            is Bool -> value.toString()
            Null -> ""
            else -> jsonString
        }

    /** Compact JSON, keys in their order. */
    val jsonString: String get() = StringBuilder().also { write(it, sorted = false, indent = null, depth = 0) }.toString()

    /** Compact JSON with the keys sorted, the same text for the same value (what signatures cover). */
    val sortedString: String get() = StringBuilder().also { write(it, sorted = true, indent = null, depth = 0) }.toString()

    /** JSON indented by two spaces, keys sorted. */
    val prettyString: String get() = StringBuilder().also { write(it, sorted = true, indent = "  ", depth = 0) }.toString()

    private fun write(out: StringBuilder, sorted: Boolean, indent: String?, depth: Int) {
        fun newline(level: Int) {
            if (indent != null) out.append('\n').append(indent.repeat(level))
        }
        when (this) {
            is Text -> quote(out, value)
            is Number -> out.append(number(value))
            is Bool -> out.append(value)
            Null -> out.append("null")
            is Array -> {
                out.append('[')
                items.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    newline(depth + 1)
                    item.write(out, sorted, indent, depth + 1)
                }
                if (items.isNotEmpty()) newline(depth)
                out.append(']')
            }
            is Object -> {
                out.append('{')
                val keys = if (sorted) fields.keys.sorted() else fields.keys
                keys.forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    newline(depth + 1)
                    quote(out, key)
                    out.append(if (indent != null) ": " else ":")
                    fields.getValue(key).write(out, sorted, indent, depth + 1)
                }
                if (keys.isNotEmpty()) newline(depth)
                out.append('}')
            }
        }
    }

    companion object {
        fun parse(text: String): JSONValue? = parseJSON(text)

        fun parse(data: ByteArray): JSONValue? =
            try {
                parseJSON(data.decodeToString(throwOnInvalidSequence = true))
            } catch (_: CharacterCodingException) {
                null
            }

        /** A Kotlin value as JSON: strings, numbers, booleans, lists, maps, JSON values and null. */
        fun of(value: Any?): JSONValue = when (value) {
            null -> Null
            is JSONValue -> value
            is String -> Text(value)
            is Boolean -> Bool(value)
            is kotlin.Number -> Number(value.toDouble())
            is UInt -> Number(value.toDouble())
            is ULong -> Number(value.toDouble())
            is Map<*, *> -> Object(value.entries.associate { (k, v) -> k.toString() to of(v) })
            is Iterable<*> -> Array(value.map { of(it) })
            is kotlin.Array<*> -> Array(value.map { of(it) })
            else -> Text(value.toString())
        }

        /** An object of the pairs in their order; a null value is written as JSON null. */
        fun obj(vararg pairs: Pair<String, Any?>): JSONValue = Object(pairs.associate { (k, v) -> k to of(v) })

        /** An object of the pairs whose value is not null. */
        fun compact(vararg pairs: Pair<String, Any?>): JSONValue =
            Object(pairs.filter { it.second != null }.associate { (k, v) -> k to of(v) })

        /** The leaves that differ between [old] and [new], in the order of their paths. */
        fun diff(old: JSONValue?, new: JSONValue?, path: List<JSONPathComponent> = emptyList()): List<Change> = when {
            old == new -> emptyList()
            old is Object && new is Object -> (old.fields.keys + new.fields.keys).flatMap {
                diff(old.fields[it], new.fields[it], path + JSONPathComponent.Key(it))
            }
            old is Array && new is Array -> (0 until maxOf(old.items.size, new.items.size)).flatMap {
                diff(old.items.getOrNull(it), new.items.getOrNull(it), path + JSONPathComponent.Index(it))
            }
            else -> listOf(Change(path, old, new))
        }

        /** Keys whose values are secrets: kept as text, never read as numbers. */
        fun isSecretKey(name: String): Boolean =
            listOf("password", "passwd", "secret").any { name.contains(it, ignoreCase = true) }

        private fun number(value: Double): String =
            if (value == floor(value) && abs(value) < 1e15) value.toLong().toString() else value.toString()

        private fun quote(out: StringBuilder, text: String) {
            out.append('"')
            for (c in text) {
                when (c) {
                    '"' -> out.append("\\\"")
                    '\\' -> out.append("\\\\")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\t' -> out.append("\\t")
                    '\b' -> out.append("\\b")
                    '\u000C' -> out.append("\\f")
                    else -> if (c < ' ') out.append("\\u").append(c.code.toString(16).padStart(4, '0')) else out.append(c)
                }
            }
            out.append('"')
        }
    }
}
