/*
 * Converts a picture's bytes and extension to and from JSON, encoding the bytes as Base64;
 * equality and hashing use array contents, so copies with identical bytes match.
 */
package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64

/** A picture's bytes and file extension, as carried in JSON. */
class PlanPicture(val data: ByteArray, val ext: String) {
    val json: JSONValue
        get() = JSONValue.obj("data" to @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class) Base64.encode(data), "ext" to ext)

    override fun equals(other: Any?) = other is PlanPicture && other.ext == ext && other.data.contentEquals(data)
    override fun hashCode() = data.contentHashCode() * 31 + ext.hashCode()

    companion object {
        // Yields null when either field, or its conversion, comes back null.
        fun of(json: JSONValue): PlanPicture? {
            val data = json["data"]?.base64() ?: return null
            val ext = json["ext"]?.string ?: return null
            return PlanPicture(data, ext)
        }
    }
}
