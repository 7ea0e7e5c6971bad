package com.melvinor.watchpost.core

class InstallationKey private constructor(
    val privateKey: ByteArray,
    val publicKey: ByteArray,
) {
    val id: String get() = id(publicKey)

    /**
     * ByteArray equals compares identity, so both keys are compared by content.
     */
    override fun equals(other: Any?): Boolean =
        other is InstallationKey &&
            privateKey.contentEquals(other.privateKey) &&
            publicKey.contentEquals(other.publicKey)

    override fun hashCode(): Int = privateKey.contentHashCode() * 31 + publicKey.contentHashCode()

    /**
     * Prints only the id, never the private key bytes.
     */
    override fun toString(): String = "InstallationKey($id)"

    companion object {
        /** Generates a fresh identity from 32 platform-random bytes. */
        fun generate(): InstallationKey {
            val privateKey = PlatformRandom.bytes(32)
            return InstallationKey(privateKey, X25519.publicKey(privateKey))
        }

        /** Imports an existing 32-byte private key. Null for any other length. */
        fun of(privateKey: ByteArray): InstallationKey? {
            if (privateKey.size != 32) return null
            // Copied so later changes to the caller's array cannot alter this key.
            return InstallationKey(privateKey.copyOf(), X25519.publicKey(privateKey))
        }

        /** The short, stable identifier of a public key. */
        fun id(publicKey: ByteArray): String =
            idBytes(publicKey).hex()

        /** The raw identifier bytes that `id` renders as hex. */
        internal fun idBytes(publicKey: ByteArray): ByteArray {
            // The domain prefix keeps this digest apart from a plain sha256 of the same key.
            val domain = "Watchpost installation key id".encodeToByteArray()
            // Only the first 8 of the 32 digest bytes form the id, so distinct keys can in
            // principle share one.
            return PlatformDigest.sha256(domain + publicKey).copyOf(8)
        }
    }
}
