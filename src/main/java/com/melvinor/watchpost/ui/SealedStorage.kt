package com.melvinor.watchpost.ui

import com.melvinor.watchpost.core.VaultStorage

/** Registry storage backed by the vault; write failures are swallowed. */
class SealedStorage(override val vault: VaultStorage) : RegistryStorage {
    override fun read(): ByteArray? = vault.read()

    override fun write(bytes: ByteArray) {
        // runCatching drops any exception, so a failed write never reaches the caller.
        runCatching { vault.write(bytes) }
    }
}
