package com.melvinor.watchpost

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.melvinor.watchpost.core.FileVaultDisk
import com.melvinor.watchpost.core.VaultStorage
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals and opens the vault with an AES-GCM key kept in the Android Keystore.
 *
 * Assembled with the file and the key store into one [storage], so a caller cannot pair the file with the wrong key.
 */
internal object KeystoreVault {
    private const val alias = "com.melvinor.watchpost.vault"
    private const val transformation = "AES/GCM/NoPadding"
    private const val ivSize = 12

    private val magic = VaultStorage.LEGACY_MAGIC

    /** The vault file guarded by the Keystore key. */
    fun storage(file: File, keyFile: File, lostKey: Boolean = false): VaultStorage = VaultStorage(
        disk = FileVaultDisk(file),
        keys = KeystoreKeyStore(keyFile, lostKey),
        legacy = { runCatching { open(it) }.getOrNull() },
    )

    /** The cipher seal: magic, then the IV, then the ciphertext. */
    fun seal(bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        val iv = cipher.iv
        return magic + iv + cipher.doFinal(bytes)
    }

    /** The open seal. Throws on a file this cipher did not seal. */
    fun open(sealed: ByteArray): ByteArray {
        require(sealed.size > magic.size + ivSize && sealed.copyOf(magic.size).contentEquals(magic)) { "not a sealed file" }
        val cipher = Cipher.getInstance(transformation)
        val iv = sealed.copyOfRange(magic.size, magic.size + ivSize)
        cipher.init(Cipher.DECRYPT_MODE, key(create = false), GCMParameterSpec(128, iv))
        return cipher.doFinal(sealed, magic.size + ivSize, sealed.size - magic.size - ivSize)
    }

    private fun key(create: Boolean): SecretKey {
        val keystore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keystore.getKey(alias, null) as? SecretKey)?.let { return it }
        check(create) { "no key $alias in the Keystore" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }
}
