/*
 * Wraps the JDK's Cipher and Mac classes for AES in CBC, ECB and GCM modes and for
 * PBKDF2-HMAC-SHA256. The two GCM methods share one byte layout: seal draws a fresh 12-byte nonce
 * from PlatformRandom on every call and writes it before the ciphertext and 16-byte tag, and open
 * splits that layout apart again. CBC and GCM open return null on failure, while ECB lets the JDK
 * exceptions reach the caller.
 */
package com.melvinor.watchpost.core

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Symmetric primitives (AES-CBC, AES-ECB, AES-GCM and PBKDF2) backed by the JDK.
 */
internal object PlatformCipher {
    /** Returns null if the JDK rejects the key, IV or input. */
    fun aesCBC(
        key: ByteArray,
        iv: ByteArray,
        bytes: ByteArray,
        decrypt: Boolean
    ): ByteArray? = try {
        // The cipher is created inside the try, so several failures all end in the null branch: an
        // unavailable algorithm, a key that is not an AES length, an IV that is not 16 bytes, or
        // bad padding on decryption.
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(
            if (decrypt) Cipher.DECRYPT_MODE else Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            IvParameterSpec(iv)
        )
        c.doFinal(bytes)
    } catch (e: GeneralSecurityException) {
        null
    }

    /**
     * aesGCMOpen depends on these lengths to split what aesGCMSeal wrote.
     */
    private const val NONCE = 12
    private const val TAG = 16

    /** AES-ECB decryption without padding. */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun aesECBDecrypt(key: ByteArray, bytes: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            doFinal(bytes)
        }

    /** Returns nonce ‖ ciphertext ‖ tag. */
    fun aesGCMSeal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val nonce = PlatformRandom.bytes(NONCE)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG * 8, nonce))
        c.updateAAD(aad)
        // doFinal appends the tag to the ciphertext, so a 10-byte plaintext yields 12 + 10 + 16 =
        // 38 bytes.
        return nonce + c.doFinal(plain)
    }

    /** Input is nonce ‖ ciphertext ‖ tag. Returns null on short input or authentication failure. */
    fun aesGCMOpen(key: ByteArray, combined: ByteArray, aad: ByteArray): ByteArray? {
        // Input under 28 bytes cannot hold both a nonce and a tag.
        if (combined.size < NONCE + TAG) return null
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(TAG * 8, combined, 0, NONCE)
            )
            c.updateAAD(aad)
            // A tag mismatch, including one caused by different aad, throws and is caught below.
            c.doFinal(combined, NONCE, combined.size - NONCE)
        } catch (e: GeneralSecurityException) {
            null
        }
    }

    /** PBKDF2 per RFC 2898 using HMAC-SHA256 as the PRF. */
    fun pbkdf2SHA256(password: ByteArray, salt: ByteArray, rounds: Int, length: Int): ByteArray {
        require(password.isNotEmpty()) { "empty password" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password, "HmacSHA256"))

        val out = ByteArrayOutputStream()
        var block = 1
        // Each pass adds one 32-byte block, and a length of zero skips the loop entirely.
        while (out.size() < length) {
            mac.update(salt)
            mac.update(
                byteArrayOf(
                    (block ushr 24).toByte(),
                    (block ushr 16).toByte(),
                    (block ushr 8).toByte(),
                    block.toByte()
                )
            )
            // doFinal resets the Mac. U1 is therefore HMAC(salt ‖ block index), and each later U
            // is the HMAC of the previous U alone.
            var u = mac.doFinal()
            val t = u.copyOf()
            repeat(rounds - 1) {
                u = mac.doFinal(u)
                for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
            }
            out.write(t)
            block++
        }
        // The last block is cut short. A length of 40 takes two blocks (64 bytes) and keeps the
        // first 40.
        return out.toByteArray().copyOf(length)
    }
}
