package com.melvinor.watchpost.core

/**
 * The secret store that, together with [VaultDisk], holds the vault:
 * the file on disk plus the key kept here.
 */
interface VaultKeyStore {
    /**
     * missing is true only when no key is stored. A null key with missing false creates no key and
     * leaves the vault Unprotected.
     */
    class Loaded(val key: VaultKey?, val missing: Boolean)
    fun load(): Loaded
    fun save(key: VaultKey):Boolean
}
