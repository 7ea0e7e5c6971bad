/*
 * Fingerprints a public key as its SHA-256 digest passed through base64URL.
 */
package com.melvinor.watchpost.core

object LicenseInstall {
    fun fingerprint(publicKey: ByteArray): String =
        PlatformDigest.sha256(publicKey).base64URL()
}
