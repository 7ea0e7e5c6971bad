package com.melvinor.watchpost.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The sealed registry must be told apart from plain data, open with its key, and refuse any other key or damage. */
class VaultFileTest {
    @Test
    fun sealOpenAndRefusals() {
        val key = VaultKey()
        val plain = "{\"devices\":[]}".encodeToByteArray()
        val sealed = VaultFile.seal(plain, key)
        assertArrayEquals(key.id, VaultFile.keyID(sealed))
        assertArrayEquals(plain, VaultFile.open(sealed, key))

        // Plain data and Keystore-sealed legacy files carry no vault key id and pass through unchanged.
        assertNull(VaultFile.keyID(plain))
        assertNull(VaultFile.keyID(VaultStorage.LEGACY_MAGIC + ByteArray(32)))
        assertArrayEquals(plain, VaultFile.open(plain, null))

        assertThrows(VaultError.Locked::class.java) { VaultFile.open(sealed, null) }
        assertThrows(VaultError.WrongKey::class.java) { VaultFile.open(sealed, VaultKey()) }
        val damaged = sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertThrows(VaultError.Damaged::class.java) { VaultFile.open(damaged, key) }
    }
}
