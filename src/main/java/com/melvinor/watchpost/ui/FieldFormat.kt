package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.JSONPathComponent
import com.melvinor.watchpost.core.JSONValue
import com.melvinor.watchpost.core.XiongmaiField
import com.melvinor.watchpost.core.lastKey
import kotlin.math.round

object FieldFormat {
    /// The human rendering of a value for its JSON path: addresses become an IPv4,
    /// a colour its hex code and opacity, a bitmask the names (or numbers) of its
    /// set bits, a TimeSection its times; known numbers and choices are shown by
    /// their titles, anything else echoes the value.
    fun display(v: JSONValue, path: List<JSONPathComponent>): String? {
        val kind = XiongmaiField.kind(path, v)
        val text = (v as? JSONValue.Text)?.value
        if (text != null && kind is XiongmaiField.Kind.IPv4) {
            XiongmaiField.ipv4(text)?.let { return it }
        } else if (text != null && kind is XiongmaiField.Kind.Color) {
            XiongmaiField.color(text)?.let {
                val hex = "%02X%02X%02X".format(it.red, it.green, it.blue)
                // Alpha runs 0–255 and is shown as a rounded percentage: 128 gives round(50.2) =
                // 50%.
                val pct = round(it.alpha * 100.0 / 255.0).toInt()
                return "#$hex · $pct%"
            }
        } else if (text != null && kind is XiongmaiField.Kind.Bitmask) {
            val bits = XiongmaiField.bits(text) ?: emptyList()
            val armed = bits.indices.filter { bits[it] }
            FieldCatalog.bitNames(path)?.let { names ->
                return armed.filter { it < names.size }.map { names[it] }.takeIf { it.isNotEmpty() }
                    ?.joinToString(", ") ?: S.none
            }
            // Without names, set bits are listed 1-based, so bits [true, false, true] read "1, 3".
            return armed.map { (it + 1).toString() }.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: S.none
        } else if (text != null && kind is XiongmaiField.Kind.HexNumber) {
            XiongmaiField.hexNumber(text)?.let { value ->
                return named(value.toInt(), path) ?: value.toString()
            }
        } else if (v is JSONValue.Number && v.value.toDouble() == kotlin.math.floor(v.value.toDouble())
            && named(v.value.toInt(), path) != null) {
            // Reached only for whole numbers that have a title; other numbers fall through to
            // displayText.
            return named(v.value.toInt(), path)!!
        } else if (text != null && kind is XiongmaiField.Kind.TimeSection) {
            XiongmaiField.TimeSection.parse(text)?.let { section ->
                val range = "${section.start.take(5)}–${section.end.take(5)}"
                return if (section.enabled) range else S.offRange(range)
            }
        } else if (v is JSONValue.Bool) {
            return if (v.value) S.valueOn else S.valueOff
        } else {
            val raw = text
            if (raw != null) {
                path.lastKey?.let { FieldCatalog.choices(it) }
                    ?.firstOrNull { it.value == raw }?.title?.let { return it }
                return raw.ifEmpty { "«»" }
            }
            return v.displayText
        }
        // Reached when a typed parser rejects the text, so the raw string is echoed.
        return text
    }

    private fun named(n: Int, path: List<JSONPathComponent>): String? {
        val key = path.lastKey ?: return null
        // A catalogued number choice wins over the flag reading of 0/1.
        FieldCatalog.numberChoices(key)?.firstOrNull { it.value == n }?.let { return it.title }
        // Only keys known as flags turn 0/1 into off/on.
        return if (FieldCatalog.isFlag(key) && (n == 0 || n == 1)) {
            if (n == 1) S.valueOn else S.valueOff
        } else null
    }

    /// A full section title for a path -- each step translated (a known key's
    /// title, a list position as its element title).
    fun pathTitle(path: List<JSONPathComponent>, block: String? = null): String =
        path.indices.joinToString(" › ") { i ->
            when (val c = path[i]) {
                is JSONPathComponent.Key -> FieldCatalog.title(c.name) ?: c.name
                is JSONPathComponent.Index ->
                    FieldCatalog.elementTitle(path.subList(0, i + 1), block)
            }
        }
}
