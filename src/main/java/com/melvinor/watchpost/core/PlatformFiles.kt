/*
 * Wraps java.io file access: create makes or truncates a file and returns a MediaFile that appends
 * in sequence but can also patch earlier bytes, while read streams a file to a callback in
 * fixed-size chunks.
 */
package com.melvinor.watchpost.core

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile

internal object PlatformFiles {
  fun create(path: String): MediaFile {
    val file = File(path)
    file.parentFile?.mkdirs()
    val raf = RandomAccessFile(file, "rw")
    raf.setLength(0)
    return object : MediaFile {
      override fun write(bytes: ByteArray) = raf.write(bytes)

      // Restores the file pointer after patching, so later write calls keep appending where they
      // left off.
      override fun writeAt(position: Long, bytes: ByteArray) {
        val resume = raf.filePointer
        raf.seek(position)
        raf.write(bytes)
        raf.seek(resume)
      }

      override fun close() = raf.close()
    }
  }

  fun createDirectories(path: String) {
    File(path).mkdirs()
  }

  fun remove(path: String) {
    File(path).delete()
  }

  fun size(path: String): Long = File(path).length()

  fun read(
    path: String,
    chunk: Int,
    block: (ByteArray) -> Unit,
  ) {
    FileInputStream(path).use { stream ->
      val buffer = ByteArray(chunk)
      while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        if (read > 0) block(buffer.copyOf(read))
      }
    }
  }
}
