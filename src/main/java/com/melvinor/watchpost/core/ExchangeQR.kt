package com.melvinor.watchpost.core

/** QR-code exchange codec. */
object ExchangeQR {
    /**
     * SINGLE_LIMIT bounds the QR text length; SERIES_LIMIT bounds the sealed byte count.
     */
    const val SINGLE_LIMIT = 1800
    const val SERIES_LIMIT = 50_000

    const val PREFIX = "WPQ1:"
    const val LINK_HEAD = "watchpost://import?d="
    private const val SALT_SIZE = 16

    // Additional authenticated data for every QR seal.
    private val aad = "WPQ1".encodeToByteArray()

    // Salt plus the AES-GCM envelope around the sealed payload.
    private const val OVERHEAD = 44

    /**
     * The watchpost:// import link carrying [code], with space, '+' and '%'
     * percent-encoded.
     */
    fun link(code: String): String = buildString {
        // Must stay equal to LINK_HEAD, which code strips by length.
        append("watchpost://import?d=")
        for (c in code) when (c) {
            ' ' -> append("%20")
            '+' -> append("%2B")
            '%' -> append("%25")
            else -> append(c)
        }
    }

    /**
     * Extracts a QR code from scanned text: either the raw code or a
     * watchpost:// import link (prefix case-insensitive). Returns null
     * unless the result carries a Base45 body.
     */
    fun code(scanned: String): String? {
        var text = scanned.trim()
        if (!isQR(text)) {
            if (!text.lowercase().startsWith("watchpost://import?d=")) return null
            // 21 is the head's length; the prefix test ignores case, so the head is cut by length,
            // not by text.
            val component = text.substring(21) // "watchpost://import?d="
            // Percent-decode bytes, not UTF-16, so multi-byte characters stay intact.
            val bytes = component.encodeToByteArray()
            val raw = ArrayList<Byte>(bytes.size)
            var i = 0
            while (i < bytes.size) {
                val b = bytes[i]
                if (b == '%'.code.toByte()) {
                    // A '%' needs two more bytes; a truncated escape rejects the whole link.
                    if (i + 2 >= bytes.size) return null
                    val high = hex(bytes[i + 1]) ?: return null
                    val low = hex(bytes[i + 2]) ?: return null
                    raw.add((high * 16 + low).toByte())
                    i += 3
                } else {
                    // '+' is kept as-is, not turned into a space; link writes a literal '+' as
                    // %2B.
                    raw.add(b)
                    i += 1
                }
            }
            // Malformed UTF-8 is replaced rather than thrown, and the Base45 check below then
            // rejects it.
            text = raw.toByteArray().decodeToString()
        }
        // Only content that decodes as Base45 counts as one of our QR codes.
        return text.takeIf { isQR(it) && Base45.decode(it.substring(PREFIX.length)) != null }
    }

    /** Value of an ASCII hex digit, either case, or null. */
    private fun hex(byte: Byte): Int? = when (byte.toInt().toChar()) {
        in '0'..'9' -> byte - '0'.code.toByte()
        in 'a'..'f' -> byte - 'a'.code.toByte() + 10
        in 'A'..'F' -> byte - 'A'.code.toByte() + 10
        else -> null
    }

    fun isQR(text: String): Boolean = text.startsWith(PREFIX)

    sealed class Fit {
        data object Single : Fit()
        data object Series : Fit()
        data class TooLarge(val excess: Int) : Fit()
    }

    /** Size in bytes of the sealed payload [seal] encodes for this export. */
    fun sealedBytes(export: RegistryExport): Int =
        ExchangeFile.pack(export.light()).size + OVERHEAD

    /**
     * Past the single limit a series is used; e.g. 50,100 sealed bytes gives TooLarge(100).
     */
    fun fit(bytes: Int): Fit = when {
        Base45.length(bytes) + PREFIX.length <= SINGLE_LIMIT -> Fit.Single
        bytes <= SERIES_LIMIT -> Fit.Series
        else -> Fit.TooLarge(bytes - SERIES_LIMIT)
    }

    fun fit(export: RegistryExport): Fit = fit(sealedBytes(export))

    fun seal(export: RegistryExport,
             password: String,
             rounds: Int = ExchangeFile.DEFAULT_ROUNDS): String {
        // Lightened before packing, the same input sealedBytes measures.
        val packed = ExchangeFile.pack(export.light())
        val salt = PlatformRandom.bytes(SALT_SIZE)
        val key = ExchangeFile.key(password, salt, rounds)
        // The salt travels in the clear ahead of the ciphertext. The round count is not stored, so
        // open must get the rounds seal used.
        val sealed = salt + PlatformCipher.aesGCMSeal(key, packed, aad)
        return PREFIX + Base45.encode(sealed)
    }

    fun open(text: String, password: String, rounds: Int = ExchangeFile.DEFAULT_ROUNDS): RegistryExport {
        if (!isQR(text)) throw ExchangeError.NotAnExport()
        val bytes = Base45.decode(text.substring(PREFIX.length)) ?: throw ExchangeError.NotAnExport()
        // Needs more than the salt and envelope, and is checked before the costly key derivation.
        if (bytes.size <= OVERHEAD) throw ExchangeError.NotAnExport()
        // The first 16 bytes are the salt.
        val key = ExchangeFile.key(password, bytes.copyOf(SALT_SIZE), rounds)
        val packed = PlatformCipher.aesGCMOpen(key, bytes.copyOfRange(SALT_SIZE, bytes.size), aad)
            ?: throw ExchangeError.WrongPassword()
        return ExchangeFile.unpack(packed)
    }
}

/**
 * The exchange-QR payload form: device places lose their plans, and a few
 * device and site list fields are emptied.
 */
private fun lightNoPlan(place: DevicePlace?): DevicePlace? {
    if (place == null) return null
    // The plan, the second argument, is dropped; geo, azimuth and field of view stay.
    val stripped = DevicePlace(place.geo, null, place.azimuth, place.fieldOfView)
    // A place with nothing left is dropped as null.
    return stripped.takeUnless { it.isEmpty }
}

/**
 * Hubs, route tokens, tunnel keys, accounts and person pass through unchanged.
 */
fun RegistryExport.light(): RegistryExport {
    // The positional copies below depend on constructor order; reordering the data class fields
    // would silently change what gets cleared.
    val strippedDevices = devices.map { device ->
        // Positional copy: clears the 8th and 13th fields, empties the 9th and
        // 14th lists, and replaces the places; everything else is kept.
        device.copy(
            device.component1(),
            device.component2(),
            device.component3(),
            device.component4(),
            device.component5(),
            device.component6(),
            device.component7(),
            null,
            emptyList(),
            device.component10(),
            device.component11(),
            device.component12(),
            null,
            emptyList(),
            device.component15(),
            device.component16(),
            device.component17(),
            device.component18(),
            device.component19(),
            lightNoPlan(device.place),
            device.channelPlaces?.mapNotNull { (channel, place) ->
                lightNoPlan(place)?.let { channel to it }
            }?.toMap()?.ifEmpty { null },
        )
    }
    return RegistryExport(
        created = created,
        origin = origin,
        sites = sites.map { site ->
            // Positional copy: empties the 7th list, keeps the rest.
            site.copy(
                site.component1(),
                site.component2(),
                site.component3(),
                site.component4(),
                site.component5(),
                site.component6(),
                emptyList(),
            )
        },
        hubs = hubs,
        devices = strippedDevices,
        routeTokens = routeTokens,
        tunnelKeys = tunnelKeys,
        accounts = accounts,
        person = person,
    )
}
