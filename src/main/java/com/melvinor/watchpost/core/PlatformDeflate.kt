/*
 * Compresses and decompresses raw DEFLATE data with no zlib header or checksum, using the JDK
 * Deflater and Inflater, which both methods release in finally blocks.
 */
package com.melvinor.watchpost.core

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

/** Raw RFC 1951 DEFLATE. */
internal object PlatformDeflate {
    fun compress(bytes: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        return try {
            deflater.setInput(bytes)
            deflater.finish()
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            // After finish(), deflate is called until all output is drained, at most 64 KiB per
            // call.
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer))
            }
            out.toByteArray()
        } finally {
            deflater.end()
        }
    }

    /** Returns null on a bad or truncated stream. */
    fun decompress(bytes: ByteArray): ByteArray? {
        val inflater = Inflater(true)
        return try {
            // Some JVM inflaters need one spare byte to confirm the end of a raw stream.
            inflater.setInput(bytes + 0)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // No output while more input or a preset dictionary is wanted means a truncated
                // stream or one this code cannot inflate. Without this return the loop would never
                // end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                out.write(buffer, 0, count)
            }
            out.toByteArray()
        } catch (e: DataFormatException) {
            null
        } finally {
            inflater.end()
        }
    }
}
