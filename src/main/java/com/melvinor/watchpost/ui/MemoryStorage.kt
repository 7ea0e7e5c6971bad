package com.melvinor.watchpost.ui

/** Keeps the registry bytes in memory. */
class MemoryStorage : RegistryStorage {
    private var bytes: ByteArray? = null
    /**
     * Null until the first write, which keeps the given array itself.
     */
    override fun read() = bytes
    override fun write(bytes: ByteArray) {
        this.bytes = bytes
    }
}
