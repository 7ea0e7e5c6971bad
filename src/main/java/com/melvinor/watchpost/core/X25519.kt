package com.melvinor.watchpost.core

/**
 * X25519 (RFC 7748) key agreement in pure Kotlin.
 *
 * Montgomery-ladder scalar multiplication over GF(2²⁵⁵ − 19) with 16×16-bit limbs, after the
 * classic TweetNaCl layout. Scalars are little-endian and clamped; the top bit of the input
 * u-coordinate is ignored.
 */
object X25519 {
    /** The public key for a 32-byte little-endian private key. */
    fun publicKey(privateKey: ByteArray): ByteArray {
        val base = ByteArray(32).also { it[0] = 9 } // u = 9, the curve's base point
        return scalarMult(privateKey, base)
    }

    /** The X25519 shared secret of a private key and a peer's public key. */
    fun sharedSecret(privateKey: ByteArray, publicKey: ByteArray): ByteArray =
        scalarMult(privateKey, publicKey)

    private fun scalarMult(scalar: ByteArray, point: ByteArray): ByteArray {
        val z = scalar.copyOf()
        // Clamping clears the top bit and sets bit 254, and the next line clears the low three
        // bits. It works on a copy, so the caller's key bytes stay as given.
        z[31] = ((z[31].toInt() and 127) or 64).toByte()
        z[0] = (z[0].toInt() and 248).toByte()

        val x = unpack(point)
        val a = LongArray(16)
        val b = x.copyOf()
        val c = LongArray(16)
        val d = LongArray(16)
        val e = LongArray(16)
        val f = LongArray(16)
        a[0] = 1
        d[0] = 1

        // Bit 255 is always clear and bit 254 always set after clamping, so the ladder starts at
        // 254.
        for (bit in 254 downTo 0) {
            val r = (z[bit ushr 3].toInt() and 0xFF ushr (bit and 7)) and 1
            sel(a, b, r)
            sel(c, d, r)
            add(e, a, c)
            sub(a, a, c)
            add(c, b, d)
            sub(b, b, d)
            mul(d, e, e)
            mul(f, a, a)
            mul(a, c, a)
            mul(c, b, e)
            add(e, a, c)
            sub(a, a, c)
            mul(b, a, a)
            sub(c, d, f)
            mul(a, c, K121665)
            add(a, a, d)
            mul(c, c, a)
            mul(a, d, f)
            mul(d, b, x)
            mul(b, e, e)
            sel(a, b, r)
            sel(c, d, r)
        }
        inv(c)
        mul(a, a, c)
        return pack(a)
    }

    /** Little-endian bytes → 16 limbs of 16 bits, with the high bit of the last limb cleared. */
    private fun unpack(bytes: ByteArray): LongArray = LongArray(16) { i ->
        (bytes[i * 2].toLong() and 0xFF) + ((bytes[i * 2 + 1].toLong() and 0xFF) shl 8)
    }.also { it[15] = it[15] and 0x7FFF }

    /** Carry-propagate so every limb is back under 2¹⁶ (then some); the 2²⁵⁶ ≡ 38 wrap. */
    private fun carry(o: LongArray) {
        for (i in 0..15) {
            // Adding 2¹⁶ first keeps `k` at least 1, so a negative limb still shifts into a
            // correct carry. The net carry is `k - 1`, which leaves the limb in [0, 2¹⁶). The top
            // carry wraps around times 38 because 2²⁵⁶ ≡ 38 mod p.
            o[i] += 1 shl 16
            val k = o[i] shr 16
            if (i < 15) o[i + 1] += k - 1 else o[0] += 38 * (k - 1)
            o[i] -= k shl 16
        }
    }

    /** Constant-time conditional swap: exchanges `p` and `q` iff `b == 1`. */
    private fun sel(p: LongArray, q: LongArray, b: Int) {
        // The mask is all ones for b = 1 and zero for b = 0, so the swap never branches on a
        // secret bit.
        val mask = (b - 1).toLong().inv()
        for (i in 0..15) {
            val t = mask and (p[i] xor q[i])
            p[i] = p[i] xor t
            q[i] = q[i] xor t
        }
    }

    /** Fully reduce into [0, p) and serialize to little-endian bytes. */
    private fun pack(limbs: LongArray): ByteArray {
        val t = limbs.copyOf()
        val m = LongArray(16)
        // Three carry passes bring every limb under 2¹⁶. Then p is subtracted twice, and the
        // difference is kept only when it didn't borrow.
        carry(t)
        carry(t)
        carry(t)
        repeat(2) {
            m[0] = t[0] - 0xFFED
            for (i in 1..14) {
                m[i] = t[i] - 0xFFFF - ((m[i - 1] shr 16) and 1)
                m[i - 1] = m[i - 1] and 0xFFFF
            }
            m[15] = t[15] - 0x7FFF - ((m[14] shr 16) and 1)
            val borrow = (m[15] shr 16) and 1
            m[14] = m[14] and 0xFFFF
            sel(t, m, 1 - borrow.toInt())
        }
        // Each limb yields two bytes, low byte first; toByte keeps only the low 8 bits.
        return ByteArray(32) { i -> (t[i / 2] ushr (8 * (i and 1))).toByte() }
    }

    private fun add(out: LongArray, a: LongArray, b: LongArray) {
        for (i in 0..15) out[i] = a[i] + b[i]
    }

    private fun sub(out: LongArray, a: LongArray, b: LongArray) {
        for (i in 0..15) out[i] = a[i] - b[i]
    }

    // Schoolbook 16-limb product; out may alias a or b (full product settles first, carries twice).
    private fun mul(out: LongArray, a: LongArray, b: LongArray) {
        val t = LongArray(31)
        for (i in 0..15) for (j in 0..15) t[i + j] += a[i] * b[j]
        // Limb i+16 stands for 2²⁵⁶ times limb i, and 2²⁵⁶ ≡ 38 mod p.
        for (i in 0..14) t[i] += 38 * t[i + 16]
        for (i in 0..15) out[i] = t[i]
        carry(out)
        carry(out)
    }

    /** x⁻¹ = x^(p−2) mod p. */
    private fun inv(input: LongArray) {
        val c = input.copyOf()
        for (a in 253 downTo 0) {
            mul(c, c, c)
            // p−2 = 2²⁵⁵−21 is all ones from bit 254 down, except bits 4 and 2. Starting with `c =
            // input` accounts for bit 254.
            if (a != 2 && a != 4) mul(c, c, input)
        }
        c.copyInto(input)
    }

    /** (486662 − 2) / 4 = 121665, the Montgomery-form constant for A = 486662 ((A−2)/4). */
    private val K121665 = LongArray(16).also { it[0] = 0xDB41; it[1] = 1 }
}
