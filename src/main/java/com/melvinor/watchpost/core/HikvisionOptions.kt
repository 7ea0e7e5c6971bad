package com.melvinor.watchpost.core

/**
 * Queries a device `Capabilities` document for the values a setting actually supports.
 *
 * Two shapes:
 *
 * - **`opt` lists** (`ID` elements): `<TagName opt="ID1,ID2,..."/>`.
 * - **`min`/`max` ranges**: `<TagName min="N" max="M"/>`.
 */
object HikvisionOptions {

    /** `opt`-list `ID` choices of the capability element reached by [path], else empty. */
    fun choices(capabilities: XMLTree?, vararg path: String): List<String> =
        choices(capabilities, path.toList())

    /** `opt`-list `ID` choices of the capability element reached by [path], else empty. */
    fun choices(capabilities: XMLTree?, path: List<String>): List<String> {
        val element = element(capabilities, path)
        val opt = element?.attributes?.get("opt").orEmpty()
        // A missing element or opt attribute gives an empty list. Blanks and empty items are
        // removed, so opt="a, b,,c" gives [a, b, c].
        return opt.split(',').map { it.trim(' ', '\t') }.filter { it.isNotEmpty() }
    }

    /** `min`/`max` integer range of the capability element reached by [path], else `null`. */
    fun range(capabilities: XMLTree?, vararg path: String): IntRange? =
        range(capabilities, path.toList())

    /** `min`/`max` integer range of the capability element reached by [path], else `null`. */
    fun range(capabilities: XMLTree?, path: List<String>): IntRange? {
        val element = element(capabilities, path) ?: return null
        val min = element.attributes["min"]?.toIntOrNull() ?: return null
        val max = element.attributes["max"]?.toIntOrNull() ?: return null
        // An inverted min/max pair yields null rather than an empty range.
        return if (min <= max) IntRange(min, max) else null
    }

    /** Whether the capability element reached by [path] exists, for probing optional support. */
    fun has(capabilities: XMLTree?, path: List<String>): Boolean =
        element(capabilities, path) != null

    /**
     * Discrete stepped values of an `int` capability element, in ascending order.
     *
     * Enumerates `min..max` by `step` only when `step > 1`, the range is meaningful
     * (`min < max`) and it yields fewer than 200 steps; otherwise returns `null`.
     */
    fun steps(capabilities: XMLTree?, vararg path: String): List<Int>? {
        val element = element(capabilities, path.toList()) ?: return null
        val min = element.attributes["min"]?.toIntOrNull() ?: return null
        val max = element.attributes["max"]?.toIntOrNull() ?: return null
        val step = element.attributes["step"]?.toIntOrNull() ?: return null
        // Rejecting a step of zero or less also keeps the division below and the step progression
        // valid. A single-value range (min equal to max) is rejected.
        if (step <= 1 || min >= max) return null
        // For example, min 0, max 100, step 5 gives 20 intervals, which yields 21 values. A max
        // off the step grid is not included, so 0..10 step 3 gives 0, 3, 6, 9.
        if ((max - min) / step >= 200) return null
        return (min..max step step).toList()
    }

    /**
     * The lookup stops at the first missing child. An empty path returns the root itself, so has()
     * with a non-null root and no path is true.
     */
    private fun element(root: XMLTree?, path: List<String>): XMLTree? =
        path.fold(root) { current, name -> current?.child(name) }
}
