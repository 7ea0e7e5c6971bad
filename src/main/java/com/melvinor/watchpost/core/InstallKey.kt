/*
 * Describes an installation's signing key and renders its public key as unpadded URL-safe base64
 * or as a fingerprint, while base64URLDecode reverses base64URL and returns null on malformed
 * text.
 */
package com.melvinor.watchpost.core

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import kotlin.io.encoding.Base64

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

val InstallKey.publicText: String get() = publicKey.base64URL()
val InstallKey.fingerprint: String get() = LicenseInstall.fingerprint(publicKey)

fun ByteArray.base64URL(): String =
    Base64.UrlSafe.encode(this).trimEnd('=')

fun base64URLDecode(text: String): ByteArray? {
    // Padding and standard-alphabet characters mark text that base64URL never produces, so such
    // text is refused.
    if (text.any { it == '=' || it == '+' || it == '/' }) return null
    return runCatching {
        // Padding is restored before decoding, so 6 characters get two '=' and 8 get none, and any
        // decode error becomes null.
        Base64.UrlSafe.decode(
            text + "=".repeat((4 - (text.length % 4)) % 4),
        )
    }.getOrNull()
}
