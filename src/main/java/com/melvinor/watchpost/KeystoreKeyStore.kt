package com.melvinor.watchpost

import android.util.Log
import com.melvinor.watchpost.core.FileVaultDisk
import com.melvinor.watchpost.core.VaultKey
import com.melvinor.watchpost.core.VaultKeyStore
import java.io.File

internal class KeystoreKeyStore(
    private val file: File,
    private val lostKey: Boolean,
) : VaultKeyStore {

    override fun load(): VaultKeyStore.Loaded {
        // With lostKey set the file is not read at all.
        if (lostKey) return VaultKeyStore.Loaded(null, false)
        // The second value is true only when the file is missing or was just moved aside.
        if (!file.exists()) return VaultKeyStore.Loaded(null, true)
        val key = runCatching { VaultKey.of(KeystoreVault.open(file.readBytes())) }
            .getOrNull()
        if (key == null) {
            // Keep the unreadable file aside instead of overwriting it.
            Log.w("Watchpost", "the storage key can't be opened by the Keystore")
            // The copy keeps the original path with ".unreadable" appended.
            file.renameTo(File(file.path + ".unreadable"))
            return VaultKeyStore.Loaded(null, true)
        }
        return VaultKeyStore.Loaded(key, false)
    }

    override fun save(key: VaultKey): Boolean = try {
        FileVaultDisk(file).write(KeystoreVault.seal(key.bytes))
        true
    } catch (e: Exception) {
        Log.w("Watchpost", "the storage key can't be saved: $e")
        false
    }
}
