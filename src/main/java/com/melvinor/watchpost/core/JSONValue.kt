package com.melvinor.watchpost.core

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
