package com.melvinor.watchpost.core

import java.io.File
import java.io.IOException

/** The vault stored in a single file. */
class FileVaultDisk(private val file: File) : VaultDisk {

  override fun read(): ByteArray? = file.takeIf { it.exists() }?.readBytes()

  @Throws(IOException::class)
  override fun write(bytes: ByteArray) {
    // Write a temp file and rename, so a torn write cannot leave a half-file in place of the vault.
    val temp = File(file.path + ".new")
    file.parentFile?.mkdirs()
    temp.writeBytes(bytes)
    // renameTo reports failure by returning false, and check turns that into an
    // IllegalStateException, not an IOException.
    check(temp.renameTo(file)) { "rename failed" }
  }

  override fun putAside(label: String) {
    if (file.exists()) {
      check(file.renameTo(File(file.path + "." + label))) { "rename failed" }
    }
  }
}
