package com.melvinor.watchpost.core

import kotlin.math.min

/**
 * EZVIZ/Hik private-stream decryption: AES-ECB, key = the verification code's
 * bytes zero-padded to 16.
 *
 * Only the first `encryptedPrefix` bytes of each NAL unit body (after the NAL header)
 * are decrypted, in complete 16-byte blocks; a body shorter than one block is left as is.
 * ECB decrypts each block independently, so leftover bytes can't affect the ones that matter.
 */
class HikvisionStreamCipher private constructor(private val key: ByteArray) {

    /** Decrypt a NAL body (the start code has already been stripped). */
    fun decrypt(nal: ByteArray, codec: VideoCodec = VideoCodec.H264): ByteArray {
        return when (codec) {
            VideoCodec.H264 -> nal.copyOfRange(0, min(1, nal.size)) + decryptBody(nal, 1)
            VideoCodec.H265 -> nal.copyOfRange(0, min(2, nal.size)) + decryptBody(nal, 2)
            // JPEG frames pass through unchanged
            VideoCodec.Jpeg -> nal
        }
    }

    /** Decrypt a unit that has no NAL header. */
    fun open(unit: ByteArray): ByteArray = decryptBody(unit, 0)

    private fun decryptBody(nal: ByteArray, skip: Int): ByteArray {
        if (nal.size <= skip) return ByteArray(0)
        val body = nal.copyOfRange(skip, nal.size)

        val encryptedCount = min(body.size / 16 * 16, encryptedPrefix)
        if (encryptedCount > 0) {
            val plain = try {
                // ECB is stateless, so each block decrypts independently
                PlatformCipher.aesECBDecrypt(key, body.copyOfRange(0, encryptedCount))
            } catch (e: Exception) {
                return body
            }
            if (plain.size == encryptedCount) plain.copyInto(body)
        }
        return body
    }

    companion object {
        /** Only this many bytes after the NAL header are encrypted. */
        const val encryptedPrefix = 4096

        /** Null if the code is empty or longer than 16 bytes. */
        fun of(verificationCode: String): HikvisionStreamCipher? {
            val raw = verificationCode.encodeToByteArray()
            if (raw.isEmpty() || raw.size > 16) return null
            return HikvisionStreamCipher(raw.copyOf(16))
        }
    }
}
