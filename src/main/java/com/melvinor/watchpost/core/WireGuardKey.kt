package com.melvinor.watchpost.core

import kotlin.io.encoding.Base64

/** A WireGuard keypair in standard base64 (32 raw bytes per side). */
class WireGuardKey private constructor(
    val privateKey: String,
    val publicKey: String,
) {
    override fun equals(other: Any?): Boolean =
        other is WireGuardKey && privateKey == other.privateKey && publicKey == other.publicKey

    override fun hashCode(): Int = privateKey.hashCode() * 31 + publicKey.hashCode()

    /**
     * Only the public key is shown, so logging an instance never prints the private key.
     */
    override fun toString(): String = "WireGuardKey($publicKey)"

    companion object {
        /** A fresh keypair from 32 random bytes. */
        fun generate(): WireGuardKey = of(PlatformRandom.bytes(32))

        /** Wrap an existing private key; `null` when it isn't 32 base64-decodable bytes. */
        operator fun invoke(privateKey: String): WireGuardKey? =
            raw(privateKey)?.let { of(it) }

        fun isKey(text: String): Boolean = raw(text) != null

        private fun of(raw: ByteArray) = WireGuardKey(
            privateKey = Base64.encode(raw),
            publicKey = Base64.encode(X25519.publicKey(raw)),
        )

        /**
         * Surrounding whitespace from a pasted key is tolerated, and a decode failure yields null.
         * Only the length is checked; clamping happens inside X25519 on a copy, so the stored
         * private key keeps its raw bytes.
         */
        private fun raw(text: String): ByteArray? =
            runCatching { Base64.decode(text.trim()) }.getOrNull()?.takeIf { it.size == 32 }
    }
}
