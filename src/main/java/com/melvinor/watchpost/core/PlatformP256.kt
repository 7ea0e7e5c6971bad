/*
 * Derives uncompressed secp256r1 public keys from 32-byte raw private scalars with its own point
 * arithmetic, and signs and verifies SHA-256 ECDSA through the JCA. All of it uses curve
 * parameters loaded once into params. publicKey encodes its point as 0x04 then 32-byte X and Y,
 * the only form verify accepts.
 */
package com.melvinor.watchpost.core

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec

/** secp256r1 keys and SHA-256 ECDSA signatures; public keys are 65-byte uncompressed points. */
object PlatformP256 {
    private val params: ECParameterSpec = AlgorithmParameters.getInstance("EC")
        .apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)

    fun publicKey(rawPrivate: ByteArray): ByteArray? {
        if (rawPrivate.size != 32) return null
        val k = BigInteger(1, rawPrivate)
        // Zero and values at or above the group order are rejected, so the scalar lies in 1..n-1
        // and the product is never the point at infinity.
        if (k.signum() == 0 || k >= params.order) return null
        val point = multiply(params.generator, k)
        return byteArrayOf(0x04) + fixed32(point.affineX) + fixed32(point.affineY)
    }

    fun sign(rawPrivate: ByteArray, data: ByteArray): ByteArray {
        val der = KeyFactory.getInstance("EC")
            .generatePrivate(
                ECPrivateKeySpec(BigInteger(1, rawPrivate), params),
            )
        // The result is the DER-encoded signature the JCA produces, not fixed-length r and s.
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(der)
        signer.update(data)
        return signer.sign()
    }

    fun verify(publicKey: ByteArray, signature: ByteArray, data: ByteArray): Boolean {
        if (publicKey.size != 65 || publicKey[0].toInt() != 0x04) return false
        return try {
            val point = ECPoint(
                BigInteger(1, publicKey.copyOfRange(1, 33)),
                BigInteger(1, publicKey.copyOfRange(33, 65)),
            )
            val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(data)
            verifier.verify(signature)
        } catch (_: GeneralSecurityException) {
            false
        }
    }

    private fun fixed32(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        // toByteArray is two's complement, so a coordinate with its top bit set arrives as 33
        // bytes with a leading zero, which is dropped; shorter values are left-padded with zeros
        // to 32.
        val trimmed = if (bytes.size > 32) bytes.copyOfRange(bytes.size - 32, bytes.size) else bytes
        return ByteArray(32 - trimmed.size) + trimmed
    }

    // Double-and-add scalar multiplication over the curve's prime field.
    private fun multiply(g: ECPoint, k: BigInteger): ECPoint {
        val p = (params.curve.field as ECFieldFp).p
        val a = params.curve.a
        var result: ECPoint = ECPoint.POINT_INFINITY
        var addend = g
        // Bits are read from the lowest up while addend holds 2^i times g; for k = 5 (binary 101),
        // result gains g at i = 0 and 4g at i = 2, giving 5g.
        for (i in 0 until k.bitLength()) {
            if (k.testBit(i)) result = add(p, a, result, addend)
            addend = add(p, a, addend, addend)
        }
        return result
    }

    private fun add(p: BigInteger, a: BigInteger, p1: ECPoint, p2: ECPoint): ECPoint {
        if (p1 == ECPoint.POINT_INFINITY) return p2
        if (p2 == ECPoint.POINT_INFINITY) return p1
        val slope: BigInteger
        if (p1.affineX == p2.affineX) {
            // Equal x with y1 + y2 = 0 mod p means p2 negates p1, which also covers doubling a
            // point with y = 0, so the sum is infinity; otherwise the points are equal and the
            // tangent slope (3x^2 + a) / 2y applies.
            if (p1.affineY.add(p2.affineY).mod(p).signum() == 0) return ECPoint.POINT_INFINITY
            slope = p1.affineX.pow(2).multiply(BigInteger.valueOf(3)).add(a)
                .multiply(p1.affineY.shiftLeft(1).modInverse(p)).mod(p)
        } else {
            slope = p2.affineY.subtract(p1.affineY)
                .multiply(p2.affineX.subtract(p1.affineX).mod(p).modInverse(p)).mod(p)
        }
        val x = slope.pow(2).subtract(p1.affineX).subtract(p2.affineX).mod(p)
        val y = slope.multiply(p1.affineX.subtract(x)).subtract(p1.affineY).mod(p)
        return ECPoint(x, y)
    }
}
