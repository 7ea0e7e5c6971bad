package com.melvinor.watchpost.core

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import kotlin.io.encoding.Base64

/**
 * An [InstallKey] held in software as a raw P-256 scalar.
 */
class SoftwareInstallKey private constructor(
    private val raw: ByteArray,
    override val publicKey: ByteArray,
) : InstallKey {

    /** The raw scalar as Base64 text. */
    val text: String get() = Base64.Default.encode(raw)

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class,
        InvalidKeySpecException::class)
    override fun sign(data: ByteArray): ByteArray = PlatformP256.sign(raw, data)

    companion object {
        /** A fresh random key. */
        fun generate(): SoftwareInstallKey {
            // The loop retries until publicKey accepts the random bytes as a scalar, because a
            // null result means they were rejected.
            while (true) {
                val raw = PlatformRandom.bytes(32)
                val publicKey = PlatformP256.publicKey(raw) ?: continue
                return SoftwareInstallKey(raw, publicKey)
            }
        }

        /** Loads a key from its text; throws [InstallKeyError] if the text isn't a valid scalar. */
        @Throws(InstallKeyError::class)
        fun of(text: String): SoftwareInstallKey {
            // Surrounding whitespace is ignored. A Base64 decode failure is reported as
            // InstallKeyError rather than the decoder's own exception.
            val raw = runCatching { Base64.Default.decode(text.trim()) }.getOrNull() ?: throw InstallKeyError()
            // Any byte length is passed through here. Bytes that publicKey rejects also raise
            // InstallKeyError.
            val publicKey = PlatformP256.publicKey(raw) ?: throw InstallKeyError()
            return SoftwareInstallKey(raw, publicKey)
        }
    }
}
