package com.melvinor.watchpost.core

/** Range/choice extractors shared by the ONVIF option probes. */
internal object ONVIFOptions {
    /** An integer-rounded range (`Min`/`Max`) from an options sub-node. */
    fun range(node: XMLTree?): IntRange? {
        // Min and Max parse as doubles, so both "30" and "30.0" are accepted. If either is missing
        // or unparsable, the result is null.
        val min = node?.text("Min")?.toDoubleOrNull() ?: return null
        val max = node.text("Max")?.toDoubleOrNull() ?: return null
        // An inverted range is rejected, not swapped. Rounding comes after the check, so Min 0.4
        // and Max 30.6 give 0..31.
        if (min > max) return null
        return kotlin.math.round(min).toInt()..kotlin.math.round(max).toInt()
    }

    /** A floating-point range (`Min`/`Max`) from an options sub-node — null if malformed. */
    fun numbers(node: XMLTree?): ClosedFloatingPointRange<Double>? {
        val min = node?.text("Min")?.toDoubleOrNull() ?: return null
        val max = node.text("Max")?.toDoubleOrNull() ?: return null
        return if (min <= max) min..max else null
    }

    /** The node at [path], descending child by child. */
    fun element(root: XMLTree?, path: List<String>): XMLTree? =
        path.fold(root) { node, name -> node?.child(name) }

    /** Whether the options block declares the capability at all — presence is the signal. */
    fun has(root: XMLTree?, path: List<String>): Boolean = element(root, path) != null

    /**
     * Like numbers(node), but reads the node reached through path.
     */
    fun numbers(root: XMLTree?, path: List<String>): ClosedFloatingPointRange<Double>? =
        numbers(element(root, path))

    /** The declared choices (e.g. WDR `Mode` values) under [path]. */
    fun choices(root: XMLTree?, path: List<String>, name: String = "Mode"): List<String> =
        element(root, path)?.children(name)?.map { it.text }?.filter { it.isNotEmpty() } ?: emptyList()
}
