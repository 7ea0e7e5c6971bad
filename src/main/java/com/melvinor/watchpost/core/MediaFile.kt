package com.melvinor.watchpost.core

import java.io.IOException

/** Seekable byte sink: sequential write() plus positional writeAt(). */
interface MediaFile {
    fun write(bytes: ByteArray)
    /**
     * Only writeAt and close declare IOException for Java callers.
     */
    @Throws(IOException::class)
    fun writeAt(position: Long, bytes: ByteArray)
    @Throws(IOException::class)
    fun close()
}
