package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.VaultStorage

/** Reads and writes the registry bytes. */
interface RegistryStorage {
    /** The stored registry bytes. */
    fun read(): ByteArray?

    /** Replace the stored registry bytes. */
    fun write(bytes: ByteArray)

    /** The vault backing this storage, if any; null by default. */
    val vault: VaultStorage? get() = null
}
