/*
 * Hashes a byte array with SHA-256, SHA-1 or MD5 in one call, each through a fresh MessageDigest,
 * so calls share no state.
 */
package com.melvinor.watchpost.core

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Digest algorithms the protocol needs. */
internal object PlatformDigest {
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    @Throws(NoSuchAlgorithmException::class)
    fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)
    fun md5(bytes: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(bytes)
}
