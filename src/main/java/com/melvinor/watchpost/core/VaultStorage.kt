/*
 * Holds the archive either sealed with a key from the key store or as plain bytes, and tracks
 * whether it is Open, Locked or Unprotected. Construction compares the key ID found in the file on
 * disk with the stored key to pick the starting state. Every public read, write, unlock and
 * startOver runs under one lock and shares that state and key. Legacy bytes are converted by the
 * injected function on read. A locked vault leaves that state only through unlock with the
 * matching recovery string, or through startOver, which sets the file aside and adopts a fresh
 * key.
 */
package com.melvinor.watchpost.core

import kotlin.time.Clock

/** Owns the current key and the three states the vault can be in. */
class VaultStorage(
    private val disk: VaultDisk,
    private val keys: VaultKeyStore,
    private val legacy: (ByteArray) -> ByteArray? = { null },
    private val now: () -> Long = { Clock.System.now().epochSeconds },
) {
    enum class State { Open, Locked, Unprotected }

    private val lock = PlatformLock()

    var state: State = State.Unprotected
        private set

    private var key: VaultKey? = null

    init {
        val loaded = keys.load()
        val keyID = disk.read()?.let { VaultFile.keyID(it) }
        // A sealed file whose key ID differs from the stored key, or that has no stored key at
        // all, locks the vault.
        if (keyID != null && !keyID.contentEquals(loaded.key?.id)) {
            state = State.Locked
        } else if (loaded.key != null) {
            key = loaded.key
            state = State.Open
        } else if (loaded.missing) {
            adoptNewKey()
        }
    }

    private fun adoptNewKey() {
        val fresh = VaultKey()
        // If saving fails, the vault falls back to Unprotected, so later writes go to disk as
        // plain bytes.
        if (keys.save(fresh)) {
            key = fresh
            state = State.Open
        } else {
            key = null
            state = State.Unprotected
        }
    }

    /** The archive's bytes; null while locked or there is nothing usable. */
    fun read(): ByteArray? = lock.withLock {
        val raw = disk.read() ?: return@withLock null
        if (VaultFile.keyID(raw) != null) {
            if (state == State.Locked) return@withLock null
            return@withLock try {
                VaultFile.open(raw, key)
            } catch (e: VaultError) {
                // A sealed file that fails to open is set aside as "unreadable", and the read
                // yields null.
                disk.putAside("unreadable"); null
            }
        }
        // Bytes that are neither sealed nor legacy are returned unchanged.
        if (!raw.startsWith(LEGACY_MAGIC)) return@withLock raw
        val migrated = legacy(raw)
        if (migrated == null) {
            disk.putAside("unreadable"); return@withLock null
        }
        // Migrated bytes are sealed back only while open. A failed write is ignored, so the caller
        // still gets the data.
        if (state == State.Open) runCatching { writeLocked(migrated) }
        return@withLock migrated
    }

    fun write(bytes: ByteArray) = lock.withLock { writeLocked(bytes) }

    private fun writeLocked(bytes: ByteArray) {
        when (state) {
            State.Locked -> throw VaultError.Locked()
            State.Open -> disk.write(VaultFile.seal(bytes, key ?: throw VaultError.Locked()))
            State.Unprotected -> {
                // While Unprotected, a sealed file on disk is never overwritten with plain bytes.
                if (disk.read()?.let { VaultFile.keyID(it) } != null) throw VaultError.Locked()
                disk.write(bytes)
            }
        }
    }

    /** The recovery string, only while the vault is open. */
    val recoveryKey: String?
        get() = lock.withLock {
            if (state == State.Open) key?.recoveryString else null
        }

    fun unlock(recovery: String) = lock.withLock {
        val typed = VaultKey.recovery(recovery)
        if (state != State.Locked) return@withLock
        val keyID = disk.read()?.let { VaultFile.keyID(it) }
        if (keyID == null || !keyID.contentEquals(typed.id)) throw VaultError.WrongKey()
        // The typed key is stored before it is adopted. If saving fails, the vault stays Locked.
        if (!keys.save(typed)) throw VaultError.Locked()
        key = typed
        state = State.Open
    }

    fun startOver() = lock.withLock {
        if (state != State.Locked) return@withLock
        // The old file is set aside under a label that carries the current time in epoch seconds,
        // so each start-over gets a distinct label.
        disk.putAside("locked-${now()}")
        adoptNewKey()
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
        size >= prefix.size && copyOf(prefix.size).contentEquals(prefix)

    companion object {
        val LEGACY_MAGIC = "WPA1".encodeToByteArray()
    }
}
