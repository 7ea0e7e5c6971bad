/*
 * Holds an opened envelope's id, kind and payload, with value equality that compares payload bytes
 * by content.
 */
package com.melvinor.watchpost.core

/** An opened envelope: its id, kind and payload. */
class OpenedEnvelope(
    val id: String,
    val kind: EnvelopeKind,
    val payload: ByteArray,
) {
    /**
     * Array == compares references, so contentEquals is used for the payload.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is OpenedEnvelope) return false
        return id == other.id && kind == other.kind && payload.contentEquals(other.payload)
    }

    override fun hashCode(): Int =
        ((id.hashCode() * 31 + kind.hashCode()) * 31) + payload.contentHashCode()
}
