package com.melvinor.watchpost.core

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException

/**
 * A key identifying one installation.
 */
interface InstallKey {
    /** The public key bytes. */
    val publicKey: ByteArray

    /** Signature over `data`. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class, InvalidKeySpecException::class)
    fun sign(data: ByteArray): ByteArray
}
