/*
 * Builds big-endian boxes in the ISO base media file layout: each box renders its body into a
 * nested Box, then writes a 32-bit size covering the 8-byte header plus payload, the
 * four-character type and the payload.
 */
package com.melvinor.watchpost.core

class Box private constructor() {
    private val out = ByteArrayBuilder()
    fun u8(v: Int) { out.append(v.toByte()) }
    fun u16(v: Int) { u8(v shr 8); u8(v) }
    fun u32(v: Long) { u8((v shr 24).toInt()); u8((v shr 16).toInt()); u8((v shr 8).toInt()); u8(v.toInt()) }
    fun u64v(v: Long) { u32((v ushr 32)); u32(v and 0xFFFFFFFFL) }
    fun fourcc(s: String) { out.append(s.encodeToByteArray()) }
    fun bytes(b: ByteArray) { out.append(b) }
    fun box(type: String, body: Box.() -> Unit) {
        val inner = Box().apply(body)
        val payload = inner.out.toByteArray()
        u32((payload.size + 8).toLong())
        fourcc(type)
        bytes(payload)
    }
    /**
     * Writes one version byte and three flag bytes ahead of the body, which receives the version.
     */
    fun fullBox(type: String, version: Int, flags: Int, body: Box.(Int) -> Unit) = box(type) {
        u8(version)
        u8(flags shr 16); u8(flags shr 8); u8(flags)
        body(version)
    }

    companion object {
        fun build(body: Box.() -> Unit): ByteArray = Box().apply(body).out.toByteArray()
    }
}
