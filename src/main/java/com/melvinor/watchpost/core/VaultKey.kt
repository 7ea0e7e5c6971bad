package com.melvinor.watchpost.core

import java.util.Locale

/** The key that seals the vault. */
class VaultKey private constructor(bytes: ByteArray) {
    /** A fresh key. */
    constructor() : this(PlatformRandom.bytes(32))

    // Stored by value and copied out on every read: a key must never be mutable in place.
    private val stored: ByteArray = bytes.copyOf()

    /** A copy of the key bytes. */
    val bytes: ByteArray get() = stored.copyOf()

    /** The 4-byte id pairing a vault file to its key. */
    val id: ByteArray
        get() = "Watchpost vault key id".encodeToByteArray()
            .let { PlatformDigest.sha256(it + stored) }
            .copyOf(4)

    /** Crockford base32 of the key and its check, in dash-separated groups of five. */
    val recoveryString: String
        get() {
            val chars = ALPHABET
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            // The checksum joins before encoding, so one mistyped character fails the key.
            for (b in stored + check(stored)) {
                buffer = ((buffer shl 8) or (b.toInt() and 0xFF)) and 0xFFFF
                bits += 8
                while (bits >= 5) {
                    out.append(chars[(buffer shr (bits - 5)) and 0x1F])
                    bits -= 5
                }
            }
            if (bits > 0) {
                out.append(chars[(buffer shl (5 - bits)) and 0x1F])
            }
            return out.toString()
                .chunked(5)
                .joinToString("-")
        }

    override fun equals(other: Any?): Boolean =
        other is VaultKey && stored.contentEquals(other.stored)

    override fun hashCode(): Int = stored.contentHashCode()

    companion object {
        fun of(bytes: ByteArray): VaultKey? =
            if (bytes.size == 32) VaultKey(bytes) else null

        /** Read from the user. Dashes, spaces, case, I/L and O are forgiven; everything else fails. */
        @Throws(VaultError.BadRecoveryKey::class)
        fun recovery(text: String): VaultKey {
            var buffer = 0
            var bits = 0
            var chars = 0
            val out = mutableListOf<Byte>()
            for (ch in text.uppercase(Locale.ROOT)) {
                if (ch == '-' || ch.isWhitespace()) continue
                val c = when (ch) {
                    'I', 'L' -> '1'
                    'O' -> '0'
                    else -> ch
                }
                val idx = ALPHABET.indexOf(c)
                if (idx < 0) throw VaultError.BadRecoveryKey()
                buffer = ((buffer shl 5) or idx) and 0xFFFF
                bits += 5
                chars += 1
                if (bits >= 8) {
                    out.add(((buffer shr (bits - 8)) and 0xFF).toByte())
                    bits -= 8
                }
            }
            val decoded = out.toByteArray()
            // 32 key bytes and a 2-byte check make 55 characters.
            if (chars != 55 || decoded.size != 34) throw VaultError.BadRecoveryKey()
            val bytes = decoded.copyOf(32)
            if (!check(bytes).contentEquals(decoded.copyOfRange(32, 34))) {
                throw VaultError.BadRecoveryKey()
            }
            return VaultKey(bytes.copyOf())
        }

        private fun check(key: ByteArray): ByteArray =
            PlatformDigest.sha256("Watchpost recovery key".encodeToByteArray() + key).copyOf(2)

        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
