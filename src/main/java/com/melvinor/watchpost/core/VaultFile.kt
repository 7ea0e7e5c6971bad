package com.melvinor.watchpost.core

/** The on-disk framing: magic, key id, then the sealed payload. */
object VaultFile {
    private val magic = "WPA2".encodeToByteArray()
    private const val HEADER = 8

    /** The key id of a sealed file, or null for anything else. */
    fun keyID(data: ByteArray): ByteArray? {
        if (data.size < HEADER) return null
        if (!data.copyOf(4).contentEquals(magic)) return null
        return data.copyOfRange(4, 8)
    }

    fun seal(plain: ByteArray, key: VaultKey): ByteArray {
        val header = magic + key.id
        return header + PlatformCipher.aesGCMSeal(key.bytes, plain, header)
    }

    /** Data that is not a sealed file comes back unchanged. */
    @Throws(VaultError.Damaged::class, VaultError.Locked::class, VaultError.WrongKey::class)
    fun open(data: ByteArray, key: VaultKey?): ByteArray {
        val id = keyID(data) ?: return data
        if (key == null) throw VaultError.Locked()
        if (!id.contentEquals(key.id)) throw VaultError.WrongKey()
        val header = data.copyOf(HEADER)
        return PlatformCipher.aesGCMOpen(
            key.bytes, data.copyOfRange(HEADER, data.size), header,
        ) ?: throw VaultError.Damaged()
    }
}
