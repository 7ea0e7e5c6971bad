/*
 * Derives Ed25519 public keys and verifies signatures with curve arithmetic written over
 * BigInteger modulo p = 2^255 - 19. Points use extended coordinates (x, y, z, t), so add needs no
 * inversion. multiply is built from add. encode and decode convert between points and the 32-byte
 * form, which holds y in little-endian order with x's low bit in the top bit. Both public entry
 * points report bad sizes through their return value, not by exception.
 */
package com.melvinor.watchpost.core

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Ed25519 (RFC 8032) public key derivation and signature verification,
 * written directly over BigInteger arithmetic.
 */
internal object PlatformEd25519 {
    /** Public key for a 32-byte seed, or null if the seed is not 32 bytes. */
    @Throws(NoSuchAlgorithmException::class)
    fun publicKey(seed: ByteArray): ByteArray? {
        if (seed.size != 32) return null
        val prefix = sha512(seed)
        // Clamps the scalar: clears the low three bits of byte 0, then clears bit 7 and sets bit 6
        // of byte 31.
        prefix[0] = (prefix[0].toInt() and 248).toByte()
        prefix[31] = (prefix[31].toInt() and 127 or 64).toByte()
        return encode(multiply(base, number(prefix.copyOfRange(0, 32))))
    }

    /** Checks that [s]B - [h]A encodes to the signature's R half. */
    @Throws(NoSuchAlgorithmException::class)
    fun verify(publicKey: ByteArray, signature: ByteArray, data: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        val a = decode(publicKey) ?: return false
        val r = signature.copyOfRange(0, 32)
        val s = number(signature.copyOfRange(32, 64))
        // A signature whose s is at or above l is rejected before any curve work.
        if (s >= l) return false
        val h = number(sha512(r + publicKey + data)).mod(l)
        // Negating x and t negates the point, so the sum below computes [s]B - [h]A.
        val negated = Point((p - a.x).mod(p), a.y, a.z, (p - a.t).mod(p))
        val left = multiply(base, s)
        return encode(add(left, multiply(negated, h))).contentEquals(r)
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun sha512(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(bytes)

    /**
     * Reads the bytes as an unsigned little-endian integer, reversing them because BigInteger
     * expects big-endian order.
     */
    private fun number(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray())

    private val p = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
    private val l =
        BigInteger.ONE.shiftLeft(252) + BigInteger("27742317777372353535851937790883648493")
    private val d = (BigInteger.valueOf(-121665) *
        BigInteger.valueOf(121666).modInverse(p)).mod(p)
    private val d2 = d.shiftLeft(1).mod(p)
    /**
     * Used in decode as a square root of -1 modulo p.
     */
    private val sqrtMinusOne = BigInteger.valueOf(2).modPow((p - BigInteger.ONE).shiftRight(2), p)

    private class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    private val identity = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /**
     * Decoded from y = 4/5 with an even x.
     */
    private val base: Point = run {
        val y = (BigInteger.valueOf(4) * BigInteger.valueOf(5).modInverse(p)).mod(p)
        decode(encodeY(y, false)) ?: error("no base point")
    }

    /** Unified extended-coordinate addition; valid for every pair including identity. */
    private fun add(a: Point, b: Point): Point {
        val aa = ((a.y - a.x) * (b.y - b.x)).mod(p)
        val bb = ((a.y + a.x) * (b.y + b.x)).mod(p)
        val cc = (a.t * d2 * b.t).mod(p)
        val dd = ((a.z shl 1) * b.z).mod(p)
        val e = bb - aa
        val f = dd - cc
        val g = dd + cc
        val h = bb + aa
        return Point((e * f).mod(p), (g * h).mod(p), (f * g).mod(p), (e * h).mod(p))
    }

    private fun multiply(point: Point, k: BigInteger): Point {
        var result = identity
        // Double-and-add from the top bit. For k = 5 (binary 101) the result goes identity, B, 2B,
        // 4B, 5B, and k = 0 returns identity.
        for (bit in (k.bitLength() - 1) downTo 0) {
            result = add(result, result)
            if (k.testBit(bit)) result = add(result, point)
        }
        return result
    }

    private fun encode(point: Point): ByteArray {
        val inverse = point.z.modInverse(p)
        val x = (point.x * inverse).mod(p)
        val y = (point.y * inverse).mod(p)
        return encodeY(y, x.testBit(0))
    }

    private fun encodeY(y: BigInteger, odd: Boolean): ByteArray {
        val out = ByteArray(32)
        // toByteArray is big-endian and may carry a leading sign byte, so the bytes are reversed
        // and at most 32 are copied.
        y.toByteArray().reversedArray().copyInto(out, 0, 0, minOf(32, y.toByteArray().size))
        if (odd) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    private fun decode(bytes: ByteArray): Point? {
        if (bytes.size != 32) return null
        val odd = (bytes[31].toInt() and 0x80) != 0
        val ys = bytes.copyOf()
        ys[31] = (ys[31].toInt() and 0x7f).toByte()
        val y = number(ys)
        if (y >= p) return null
        val y2 = (y * y).mod(p)
        val u = (y2 - BigInteger.ONE).mod(p)
        val v = (d * y2 + BigInteger.ONE).mod(p)
        // x² = (y² - 1) / (d·y² + 1)
        val xSquared = (u * v.modInverse(p)).mod(p)
        // The first candidate root is xSquared^((p+3)/8). If its square misses, multiplying by
        // sqrtMinusOne gives the other candidate, and if both miss, y is not on the curve.
        var x = xSquared.modPow((p + BigInteger.valueOf(3)).shiftRight(3), p)
        if ((x * x).mod(p) != xSquared) x = (x * sqrtMinusOne).mod(p)
        if ((x * x).mod(p) != xSquared) return null
        if (x.signum() == 0 && odd) return null
        // Chooses whichever of x and p - x has the parity given by the sign bit.
        if (x.testBit(0) != odd) x = (p - x).mod(p)
        return Point(x, y, BigInteger.ONE, (x * y).mod(p))
    }
}
