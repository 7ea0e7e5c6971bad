// A plain stand-in for the device's Android Keystore: a JCA provider registered under the name "AndroidKeyStore"
// that makes the AES and EC keys the app asks for through KeyGenerator / KeyPairGenerator with a
// KeyGenParameterSpec, keeps them in memory under their aliases, and offers a KeyStore that loads, gets, lists and
// deletes them. It lets the app's sealed storage and installation key run under Robolectric (which has no Keystore)
// in tests and the start; not the real Keystore: keys live in this process only and are not hardware-backed.
package com.melvinor.watchpost.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "stand-in for the Android Keystore (in memory)") {

    /** One key kept under an alias: a secret key, or a key pair with its certificate. */
    private class Held(val key: Key, val certificate: Certificate?, val created: Date = Date())

    private val held = ConcurrentHashMap<String, Held>()

    init {
        putService(StandInService("KeyStore", NAME) { KeyStoreStandIn() })
        putService(StandInService("KeyGenerator", "AES") { SecretKeyGenerator("AES") })
        putService(StandInService("KeyPairGenerator", "EC") { PairGenerator("EC") })
    }

    /** Aliases held now (for a test that wants to see what the app made). */
    val aliases: Set<String> get() = held.keys.toSet()

    private inner class StandInService(type: String, algorithm: String, private val make: () -> Any) :
        Provider.Service(this@AndroidKeyStoreStandIn, type, algorithm, AndroidKeyStoreStandIn::class.java.name + "$" + type, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private fun spec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("the Android Keystore takes a KeyGenParameterSpec")

    /** A generator of the same algorithm from another provider, which makes the key material. */
    private fun <T> other(type: String, algorithm: String, get: (Provider) -> T): T =
        Security.getProviders("$type.$algorithm").first { it !is AndroidKeyStoreStandIn }.let(get)

    private inner class SecretKeyGenerator(private val algorithm: String) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("the Android Keystore needs a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
            this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("the Android Keystore needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val generator = other("KeyGenerator", algorithm) { KeyGenerator.getInstance(algorithm, it) }
            val size = spec.keySize.takeIf { it > 0 } ?: 128
            if (random != null) generator.init(size, random) else generator.init(size)
            val key = generator.generateKey()
            held[spec.keystoreAlias] = Held(key, null)
            return key
        }
    }

    private inner class PairGenerator(private val algorithm: String) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = spec(params)
            this.random = random
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("the Android Keystore needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val generator = other("KeyPairGenerator", algorithm) { KeyPairGenerator.getInstance(algorithm, it) }
            // The curve comes from the spec's parameters, else from its key size (P-256 by default).
            val curve = spec.algorithmParameterSpec ?: ECGenParameterSpec(
                when (spec.keySize) { 384 -> "secp384r1"; 521 -> "secp521r1"; else -> "secp256r1" },
            )
            if (random != null) generator.initialize(curve, random) else generator.initialize(curve)
            val pair = generator.generateKeyPair()
            held[spec.keystoreAlias] = Held(pair.private, StandInCertificate(pair.public))
            return pair
        }
    }

    /** Carries the public key of a pair, as the Keystore's self-signed certificate does; it holds no signature. */
    private class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw SignatureException("a stand-in certificate carries no signature")
        override fun verify(key: PublicKey?, sigProvider: String?) = verify(key)
        override fun toString(): String = "stand-in certificate for ${key.algorithm} key"
        override fun getPublicKey(): PublicKey = key
    }

    private inner class KeyStoreStandIn : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            held[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = held[alias]?.certificate
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            when (key) {
                is SecretKey -> held[alias] = Held(key, null)
                is PrivateKey -> held[alias] = Held(
                    key, chain?.firstOrNull() ?: throw KeyStoreException("a private key needs its certificate"),
                )
                else -> throw KeyStoreException("only secret and private keys are kept")
            }
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("encoded keys are not taken")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("certificate entries are not kept")

        override fun engineDeleteEntry(alias: String) {
            held.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = held.containsKey(alias)
        override fun engineSize(): Int = held.size
        override fun engineIsKeyEntry(alias: String): Boolean = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            held.entries.firstOrNull { it.value.certificate == cert }?.key

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the Android Keystore is not written to a stream")

        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // Like the device's Keystore, it is only "loaded" with no stream: the keys are already here.
            if (stream != null) throw IllegalArgumentException("the Android Keystore loads from no stream")
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Registers the stand-in (once per class loader: a provider left by another Robolectric sandbox is replaced,
         * since its classes are not this sandbox's) and returns it.
         */
        @Synchronized
        fun install(): AndroidKeyStoreStandIn {
            val present = Security.getProvider(NAME)
            if (present is AndroidKeyStoreStandIn) return present
            if (present != null) Security.removeProvider(NAME)
            return AndroidKeyStoreStandIn().also { Security.addProvider(it) }
        }
    }
}
