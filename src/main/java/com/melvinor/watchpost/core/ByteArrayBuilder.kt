/*
 * Growable byte buffer: appends double the backing array, or grow it to the exact needed size if
 * that is larger, and toByteArray returns a trimmed copy.
 */
package com.melvinor.watchpost.core

class ByteArrayBuilder(capacity: Int = 1024) {
    private var data = ByteArray(capacity)
    var size: Int = 0
        private set

    fun append(source: ByteArray, from: Int = 0, to: Int = source.size) {
        val count = to - from
        // An empty or reversed range appends nothing.
        if (count <= 0) return
        val needed = size + count
        if (needed > data.size) {
            data = data.copyOf(maxOf(data.size * 2, needed))
        }
        source.copyInto(data, size, from, to)
        size += count
    }

    fun append(byte: Byte) {
        if (size == data.size) {
            data = data.copyOf(data.size * 2)
        }
        data[size++] = byte
    }

    fun toByteArray(): ByteArray = data.copyOf(size)
}
