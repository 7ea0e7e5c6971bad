package com.melvinor.watchpost.core

import java.nio.charset.CharacterCodingException
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid

/** Runs `read`, returning null on any exception except a coroutine cancellation. */
suspend fun <T> optional(read: suspend () -> T): T? = try {
    read()
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    null
}

fun ByteArray.u8(index: Int): Int = this[index].toInt() and 0xFF

/** Unsigned byte at [index] of [bytes]; the plain-call form of [ByteArray.u8]. */
@JvmName("u8Of")
fun u8(bytes: ByteArray, index: Int): Int = bytes.u8(index)

/** Lowercase hex of the bytes, two digits each. */
fun ByteArray.hex(separator: String = ""): String =
    joinToString(separator) { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }

fun hex0x(value: ULong, digits: Int): String = "0x" + value.toString(16).uppercase().padStart(digits, '0')

fun Int.padded(digits: Int): String = toString().padStart(digits, '0')

fun newUUID(): String = Uuid.random().toString().uppercase()

private val uuidPattern = Regex("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")

fun uuidOf(text: String?): String? =
    text?.takeIf { uuidPattern.matches(it) }?.uppercase()

val JSONValue.uuid: String? get() = uuidOf(string)

// JSON field that is present and not null (a common access pattern).
fun JSONValue.present(key: String): JSONValue? =
    get(key)?.takeIf { it != JSONValue.Null }

// First offset of byte pattern `part` from index `from`.
fun ByteArray.find(part: ByteArray, from: Int = 0): Int? {
    // Kotlin's range is inclusive; the last start tried is size - part.size.
    for (i in from..size - part.size) {
        var match = true
        for (j in part.indices) {
            if (this[i + j] != part[j]) {
                match = false
                break
            }
        }
        if (match) return i
    }
    return null
}

private val swiftNumber = Regex("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")

// Parses text as a Double only when it matches swiftNumber.
fun swiftDouble(text: String): Double? =
    text.takeIf { swiftNumber.matches(it) }?.toDoubleOrNull()

/** Fixed-point decimal formatting with `digits` fraction digits. */
fun fixed(value: Double, digits: Int): String {
    var scale = 1L
    repeat(digits) { scale *= 10 }
    // Round half away from zero on the absolute value; no sign for a zero result.
    val abs = kotlin.math.abs(value)
    val scaledAbs = (abs * scale + 0.5).let { kotlin.math.floor(it) }.toLong()
    val sign = if (value < 0 && scaledAbs != 0L) "-" else ""
    val whole = scaledAbs / scale
    val frac = scaledAbs % scale
    return if (digits == 0) {
        sign + whole
    } else {
        sign + whole + "." + frac.toString().padStart(digits, '0')
    }
}

fun String.percentDecodedOrNull(): String? {
    // Fast path: nothing to decode.
    if (!contains('%')) return this

    // Collect bytes: plain runs are appended as UTF-8, escapes decoded.
    val out = ByteArrayBuilder(length)
    var i = 0
    while (i < length) {
        if (this[i] == '%') {
            // Need two hex digits after '%'.
            val end = i + 3
            if (end > length) return null
            val hex = substring(i + 1, end)
            val v = if (hex.all { it.isHexDigitChar() }) hex.toInt(16) else null
            // Invalid escape — reject the whole string.
            if (v == null) return null
            out.append(v.toByte())
            i += 3
        } else {
            // Append the run up to the next escape.
            val next = indexOf('%', i).let { if (it < 0) length else it }
            out.append(substring(i, next).encodeToByteArray())
            i = next
        }
    }

    return try {
        out.toByteArray().decodeToString(throwOnInvalidSequence = true)
    } catch (_: CharacterCodingException) {
        // Invalid UTF-8.
        null
    }
}

private fun Char.isHexDigitChar(): Boolean =
    this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
