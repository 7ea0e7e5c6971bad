package com.melvinor.watchpost.core

/**
 * The `.watchpost` export file format:
 *
 * - bytes 0-3: magic `WPX1` in the clear;
 * - bytes 4-7: PBKDF2 round count, big-endian, in the clear;
 * - bytes 8-23: random 16-byte salt;
 * - bytes 24..end: AES-256-GCM sealed export, key = PBKDF2-HMAC-SHA256(password, salt),
 *   additional authenticated data = bytes 0-23.
 *
 * A wrong password is distinguishable from corruption because the file is authenticated.
 */
object ExchangeFile {
    const val DEFAULT_ROUNDS = 600_000
    const val MIN_PASSWORD_LENGTH = 8
    const val FILE_EXTENSION = "watchpost"

    /**
     * 4 bytes magic + 4 bytes round count + 16 bytes salt.
     */
    private const val HEADER_SIZE = 24
    private const val SALT_SIZE = 16
    private val magic = byteArrayOf('W'.code.toByte(), 'P'.code.toByte(), 'X'.code.toByte(), '1'.code.toByte())

    // Upper bound for the stored round count, so a crafted header cannot hang the reader.
    private const val MAX_ROUNDS = 20_000_000L

    /** Cheap check for open intents: magic plus a minimal envelope. */
    fun isExport(data: ByteArray): Boolean =
        data.size > HEADER_SIZE && data.copyOf(4).contentEquals(magic)

    /**
     * JSON text as UTF-8, then deflated; unpack reverses both steps.
     */
    internal fun pack(export: RegistryExport): ByteArray =
        PlatformDeflate.compress(export.json.jsonString.encodeToByteArray())

    @Throws(ExchangeError.Damaged::class, ExchangeError.NewerVersion::class)
    internal fun unpack(packed: ByteArray): RegistryExport {
        val bytes = PlatformDeflate.decompress(packed) ?: throw ExchangeError.Damaged()
        val json = JSONValue.parse(bytes) ?: throw ExchangeError.Damaged()
        val version = (json["version"] as? JSONValue.Number)?.int ?: throw ExchangeError.Damaged()
        // Checked before the body is parsed, so a file from a newer version is reported as
        // NewerVersion, not Damaged.
        if (version > RegistryExport.CURRENT_VERSION) throw ExchangeError.NewerVersion()
        return RegistryExport.of(json) ?: throw ExchangeError.Damaged()
    }

    fun seal(export: RegistryExport,
             password: String,
             rounds: Int = DEFAULT_ROUNDS): ByteArray {
        val packed = pack(export)
        val salt = PlatformRandom.bytes(SALT_SIZE)
        // Round count big-endian, e.g. 600000 = 0x000927C0 gives bytes 00 09 27 C0.
        val header = magic + byteArrayOf(
            (rounds ushr 24).toByte(),
            (rounds ushr 16).toByte(),
            (rounds ushr 8).toByte(),
            rounds.toByte(),
        ) + salt
        // The header is the additional authenticated data, so an altered round count or salt fails
        // to open.
        val sealed = PlatformCipher.aesGCMSeal(key(password, salt, rounds), packed, header)
        return header + sealed
    }

    fun open(data: ByteArray, password: String): RegistryExport {
        if (!isExport(data)) throw ExchangeError.NotAnExport()
        val header = data.copyOf(HEADER_SIZE)
        // Accumulated in a Long so a set top bit stays positive; the range check below runs before
        // toInt.
        val rounds = header.copyOfRange(4, 8)
            .fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }
        if (rounds <= 0 || rounds > MAX_ROUNDS) throw ExchangeError.Damaged()
        val salt = header.copyOfRange(8, HEADER_SIZE)
        val derived = key(password, salt, rounds.toInt())
        // A null result from opening means authentication failed.
        val packed = PlatformCipher.aesGCMOpen(derived, data.copyOfRange(HEADER_SIZE, data.size), header)
            ?: throw ExchangeError.WrongPassword()
        return unpack(packed)
    }

    internal fun key(password: String, salt: ByteArray, rounds: Int): ByteArray {
        // Precomposed form makes differently composed input of the same password derive the same
        // key; an empty password becomes a single zero byte.
        val raw = PlatformText.precomposed(password).encodeToByteArray().takeIf { it.isNotEmpty() } ?: byteArrayOf(0)
        // 32-byte output for AES-256.
        return PlatformCipher.pbkdf2SHA256(raw, salt, rounds, 32)
    }
}
