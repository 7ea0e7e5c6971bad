/*
 * Derives key material with HKDF over SHA-256: sha256 runs the extract step through hmacSHA256,
 * then chains HMAC blocks until enough bytes exist, and hmacSHA256 builds HMAC from
 * PlatformDigest.sha256 with a 64-byte padded key.
 */
package com.melvinor.watchpost.core

object HKDF {

    /** HKDF-SHA256 (RFC 5869) extract and expand producing [length] bytes. */
    fun sha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // Caps output at 255 blocks of 32 bytes, as the block counter is written as a single byte.
        require(length <= 255 * 32)
        // extract: PRK = HMAC(salt, ikm)
        val prk = hmacSHA256(salt, ikm)
        // expand: T(1) = HMAC(PRK, info || 0x01), T(n) = HMAC(PRK, T(n-1) || info || n)
        val okm = ArrayList<Byte>(length)
        var previous = ByteArray(0)
        var counter = 1
        while (okm.size < length) {
            // Each block hashes the previous block, info and counter; for example, length 40 needs
            // two blocks (64 bytes), cut to 40 on return.
            previous = hmacSHA256(prk, previous + info + byteArrayOf(counter.toByte()))
            for (b in previous) okm.add(b)
            counter++
        }
        return okm.toByteArray().copyOf(length)
    }

    fun hmacSHA256(key: ByteArray, data: ByteArray): ByteArray {
        val blockSize = 64
        // Keys longer than 64 bytes are hashed first; copyOf zero-pads shorter keys to the block
        // size.
        val normalizedKey = (if (key.size > blockSize) PlatformDigest.sha256(key) else key)
            .copyOf(blockSize)
        val innerPad = ByteArray(blockSize) { (normalizedKey[it].toInt() xor 0x36).toByte() }
        val outerPad = ByteArray(blockSize) { (normalizedKey[it].toInt() xor 0x5C).toByte() }
        val inner = PlatformDigest.sha256(innerPad + data)
        return PlatformDigest.sha256(outerPad + inner)
    }
}
