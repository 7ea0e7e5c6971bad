package com.melvinor.watchpost.core

/**
 * How to read and present a Xiongmai config leaf, derived from its closing path key.
 */
object XiongmaiField {
    sealed class Kind {
        data object IPv4 : Kind()

        data object Color : Kind()

        /** A time section value (see [TimeSection]). */
        data object TimeSection : Kind()

        /** Per-channel enable bitmask; [bits] = digits × 4. */
        data class Bitmask(val bits: Int) : Kind()

        /**
         * Fixed-width hex number. [digits] preserves the width, so leading zeros
         * survive the round-trip.
         */
        data class HexNumber(val digits: Int) : Kind()

        /** No special handling. */
        data object Plain : Kind()
    }

    private val colorKeys = setOf("FrontColor", "BackColor")
    private val ipKeys = setOf(
        "GateWay", "Submask", "Address", "SpareAddress",
        "HostIP", "", "IPAddress",
    )

    fun kind(path: List<JSONPathComponent>, value: JSONValue): Kind {
        val s = value.string ?: return Kind.Plain
        if (TimeSection.parse(s) != null) return Kind.TimeSection
        // The display picks a representation per key.
        val width = hexDigits(s)
        if (width != null) {
            val last = path.lastKey ?: ""
            // SessionID stays plain text.
            if (last == "SessionID") return Kind.Plain
            if (last in colorKeys && width == 8) return Kind.Color
            if (((last in ipKeys) || last.endsWith("IP")) && width == 8) return Kind.IPv4
            if (last.endsWith("Mask") || path.contains(JSONPathComponent.Key("Mask"))) return Kind.Bitmask(width * 4)
            // Any other hex scalar is a hex number.
            return Kind.HexNumber(width)
        }
        return Kind.Plain
    }

    // MARK: - Hex-prefixed scalars

    /** Number of hex digits after the two-character prefix, or null if [s] isn't a well-formed scalar. */
    internal fun hexDigits(s: String): Int? {
        if (!s.startsWith("0x") && !s.startsWith("0X")) return null
        val body = s.drop(2)
        if (body.isEmpty()) return null
        if (!body.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        return body.length
    }

    internal fun hex(v: ULong, digits: Int): String =
        hex0x(v, digits)

    // MARK: - IPv4

    /** Hex scalar → dotted quad; the lowest byte is the first octet. */
    fun ipv4(s: String): String? {
        if (hexDigits(s) != 8) return null
        val v = s.drop(2).toULongOrNull(16) ?: return null
        return (0 until 4).joinToString(".") { byte ->
            ((v shr (byte * 8)) and 0xFFu).toString()
        }
    }

    /** Dotted quad → hex scalar; the first octet goes into the lowest byte. */
    fun ipv4Hex(dotted: String): String? {
        val octets = dotted.trim().split('.')
        if (octets.size != 4) return null
        var v = 0uL
        for ((i, o) in octets.withIndex()) {
            if (o.length > 3) return null
            val byte = o.toULongOrNull() ?: return null
            if (byte > 255u) return null
            v = v or (byte shl (i * 8))
        }
        return hex(v, 8)
    }

    // MARK: - Colors (AARRGGBB)

    data class Color(val red: Int, val green: Int, val blue: Int, val alpha: Int)

    fun color(s: String): Color? {
        if (hexDigits(s) != 8) return null
        val v = s.drop(2).toULongOrNull(16) ?: return null
        val u = v.toInt()
        return Color(
            red = (u shr 16) and 0xFF,
            green = (u shr 8) and 0xFF,
            blue = u and 0xFF,
            alpha = (u ushr 24) and 0xFF,
        )
    }

    fun colorHex(c: Color): String {
        val v = (c.alpha.toULong() shl 24) or (c.red.toULong() shl 16) or
            (c.green.toULong() shl 8) or c.blue.toULong()
        return hex(v, 8)
    }

    // MARK: - Hex NUMBER

    /** The value of a hex number as ULong (full uint64 range — not Double). */
    fun hexNumber(s: String): ULong? {
        if (hexDigits(s) == null) return null
        return s.drop(2).toULongOrNull(16)
    }

    /** ULong → hex scalar with [digits] digits (round-trips with the original width). */
    fun hexNumberString(v: ULong, digits: Int): String =
        hex(v, digits)

    // MARK: - Bitmasks / channel sets

    /**
     * A hex scalar as bits (LSB-first). Scalars longer than 8 digits whose digit
     * count is a multiple of 8 are read as 32-bit words in written order, each
     * starting from its lowest digit.
     */
    fun bits(s: String): List<Boolean>? {
        val nibbles = hexDigits(s) ?: return null
        val body = s.drop(2)
        val words: List<String> =
            if (nibbles > 8 && nibbles % 8 == 0) {
                body.chunked(8) // words in written order
            } else {
                listOf(body)
            }
        val result = ArrayList<Boolean>(nibbles * 4)
        for (chunk in words) {
            val reversed = chunk.reversed() // lowest digit first
            for (ch in reversed) {
                val n = ch.digitToIntOrNull(16) ?: 0
                repeat(4) { b ->
                    result.add(((n shr b) and 1) == 1)
                }
            }
        }
        return result
    }

    /** Encodes bits back to a hex scalar, one 32-bit word at a time (inverse of [bits]). */
    fun bitmaskHex(bits: List<Boolean>): String {
        /** One word as uppercase hex, highest digit first. */
        fun word(bits: List<Boolean>): String {
            val nibbles = maxOf(1, (bits.size + 3) / 4)
            return buildString {
                for (p in (0 until nibbles).reversed()) {
                    var n = 0
                    for (b in 0 until 4) {
                        val idx = p * 4 + b
                        if (idx in bits.indices && bits[idx]) n = n or (1 shl b)
                    }
                    append(n.toString(16).uppercase())
                }
            }
        }

        if (bits.size > 32 && bits.size % 32 == 0) {
            return "0x" + (bits.indices step 32).joinToString("") { word(bits.subList(it, it + 32)) }
        }
        return "0x" + word(bits)
    }

    /** Enabled channels 1-based (the LSB is channel 1). */
    fun channels(s: String): Set<Int> {
        val b = bits(s) ?: emptyList()
        return b.indices.filter { b[it] }.map { it + 1 }.toSet()
    }

    /** Toggles a channel and returns the new scalar value (content, without quotes). */
    fun setting(s: String, channel: Int, on: Boolean): String? {
        val b = bits(s)?.toMutableList() ?: return null
        if (channel - 1 !in b.indices) return null
        b[channel - 1] = on
        return bitmaskHex(b)
    }

    // MARK: - 24-hour sections

    data class TimeSection(val enabled: Boolean, val start: String, val end: String) {
        val string: String get() = "${if (enabled) 1 else 0} $start-$end"

        companion object {
            fun parse(s: String): TimeSection? {
                val parts = s.split(' ').filter { it.isNotEmpty() }
                if (parts.size != 2 || (parts[0] != "0" && parts[0] != "1")) return null
                val range = parts[1].split('-').filter { it.isNotEmpty() }
                if (range.size != 2 || !isTime(range[0]) || !isTime(range[1])) return null
                return TimeSection(parts[0] == "1", range[0], range[1])
            }

            private fun digits(s: String): Boolean = s.all { it in '0'..'9' }

            /** 00:00:00 ... 23:59:59 (and 24:00:00 as a boundary). */
            fun isTime(t: String): Boolean {
                val c = t.split(':')
                if (c.size != 3 || !c.all { it.length == 2 && digits(it) }) return false
                val h = c[0].toInt()
                val m = c[1].toInt()
                val s = c[2].toInt()
                if (h < 24 && m < 60 && s < 60) return true
                return h == 24 && m == 0 && s == 0
            }

            /**
             * Normalizes a free user entry to "HH:MM:SS" (missing components are
             * filled with 0s), null if it doesn't form a valid time.
             */
            fun normalize(input: String): String? {
                val parts = input.trim().split(':')
                if (parts.size !in 1..3) return null
                if (!parts.all { it.length in 1..2 && digits(it) }) return null
                val nums = parts.map { it.toInt() } + List(3 - parts.size) { 0 }
                val s = nums.joinToString(":") { it.toString().padStart(2, '0') }
                return if (isTime(s)) s else null
            }
        }
    }
}
