package com.melvinor.watchpost

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.melvinor.watchpost.core.InstallKey
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/// The signing key of this installation. The private key is generated in the
/// Android Keystore, never leaves it and needs no user authentication.
internal class KeystoreInstallKey(private val alias: String) : InstallKey {

    private val privateKey: PrivateKey
    override val publicKey: ByteArray

    init {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is generated only when the alias is absent. Later instances reuse the same key
        // pair.
        if (!keyStore.containsAlias(alias)) {
            val purpose = KeyProperties.PURPOSE_SIGN
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                .apply {
                    initialize(
                        KeyGenParameterSpec.Builder(alias, purpose)
                            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build(),
                    )
                }
                .generateKeyPair()
        }
        // Keystore keys take no password, hence null.
        privateKey = keyStore.getKey(alias, null) as PrivateKey
        val key = keyStore.getCertificate(alias).publicKey as ECPublicKey
        val w = key.w
        // Uncompressed point: 0x04 followed by the 32-byte X and Y coordinates.
        publicKey = byteArrayOf(0x04) + w.affineX.toByteArray().fixed() + w.affineY.toByteArray().fixed()
    }

    override fun sign(data: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(data)
        }
        // The signature is DER-encoded, not the raw 64-byte r and s.
        return signature.sign()
    }

    /// BigInteger output can carry a leading sign byte or be shorter than 32
    /// bytes; this trims or pads it to exactly 32.
    private fun ByteArray.fixed(): ByteArray {
        if (size == 32) return this
        return if (size > 32) copyOfRange(size - 32, size)
        else ByteArray(32 - size) + this
    }
}
