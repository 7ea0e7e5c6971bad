package com.melvinor.watchpost.core

import java.security.SecureRandom
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * A configuration file exported from a device, along with what is known about where it came from.
 */
class DeviceConfigFile(
    val id: String = com.melvinor.watchpost.core.newUUID(),
    val date: Double = com.melvinor.watchpost.core.nowSeconds(),
    val title: String = "",
    val vendor: Vendor,
    val model: String = "",
    val firmware: String = "",
    val serial: String = "",
    val format: Format,
    val data: ByteArray,
) {

    enum class Format(val rawValue: String) {
        /**
         * A zip archive, as exported by a Xiongmai device over DVRIP.
         * See [DeviceConfigFile.isCompleteArchive].
         */
        XiongmaiArchive("xiongmai-zip"),

        /** ISAPI `configurationData`. Hikvision encrypts it, so a password must accompany the file. */
        HikvisionEncrypted("hikvision-encrypted")
        ;

        /** Whether a file of this format carries a password. */
        val needsPassword: kotlin.Boolean
            get() = when (this) {
                XiongmaiArchive -> false
                HikvisionEncrypted -> true
            }

        /** The extension under which a file of this format is saved. */
        val fileExtension: String
            get() = when (this) {
                XiongmaiArchive -> "zip"
                HikvisionEncrypted -> "bin"
            }
    }

    companion object {
        /** The envelope version that [encoded] writes and [of] accepts. */
        private const val VERSION = 1

        /** The length of a generated password. */
        const val passwordLength: Int = 16

        /**
         * Generates a random password of [passwordLength] characters from an alphabet
         * without easily confused characters — no 0/O, no 1/l/I.
         */
        fun generatePassword(): String {
            // This is 57 characters, all inside the set that isAcceptablePassword allows, so every
            // generated password passes it.
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
            val random = SecureRandom()
            return buildString {
                repeat(passwordLength) { append(alphabet[random.nextInt(alphabet.length)]) }
            }
        }

        /** A password is acceptable when it is 1–16 ASCII letters and digits. */
        fun isAcceptablePassword(password: String): Boolean =
            password.matches(Regex("^[A-Za-z0-9]{1,$passwordLength}$"))
        /**
         * Whether [data] looks like a complete zip archive.
         *
         * It must start with a local file header, and the End of Central Directory record,
         * searched for backwards from the end of the file, must describe a central directory
         * that ends no later than the record itself.
         *
         * We go looking for the record instead of trusting the last 22 bytes blindly,
         * because a ZIP comment of up to 65 535 bytes may follow it.
         */
        fun isCompleteArchive(data: kotlin.ByteArray): kotlin.Boolean {
            // Shorter data cannot hold even an End of Central Directory record.
            if (data.size < 22) return false
            if (u8(data, 0) != 0x50 || u8(data, 1) != 0x4B || u8(data, 2) != 0x03 || u8(data, 3) != 0x04) return false

            // Little-endian, widened to Long so values above 2^31 stay positive and the sum below
            // cannot overflow.
            fun u32(from: kotlin.Int): kotlin.Long =
                u8(data, from).toLong() or (u8(data, from + 1).toLong() shl 8) or
                        (u8(data, from + 2).toLong() shl 16) or (u8(data, from + 3).toLong() shl 24)

            // The End of Central Directory record is 22 bytes and may be followed by a comment of
            // up to 0xFFFF bytes, so it cannot start further back than this. For a 100 000-byte
            // file the search covers offsets 34 465 up to 99 978.
            val lowerBound = maxOf(0, data.size - (22 + 0xFFFF))
            // Starting 22 bytes from the end keeps every read of the record, up to offset +19,
            // inside the array.
            var candidate = data.size - 22
            while (candidate >= lowerBound) {
                if (u8(data, candidate) == 0x50 && u8(data, candidate + 1) == 0x4B &&
                    u8(data, candidate + 2) == 0x05 && u8(data, candidate + 3) == 0x06
                ) {
                    // The central directory must end before the record starts.
                    val directorySize = u32(candidate + 12)
                    val directoryStart = u32(candidate + 16)
                    // Only the last signature found is judged, and no earlier one is tried.
                    // Offsets 12 and 16 hold the directory size and start.
                    return directoryStart + directorySize <= candidate.toLong()
                }
                candidate -= 1
            }
            return false
        }

        /**
         * Whether a downloaded blob is a failure message rather than content.
         *
         * The real payload is encrypted and binary, so an XML document whose root is
         * `ResponseStatus` means the device refused to send the data.
         */
        fun isRefusal(data: kotlin.ByteArray): kotlin.Boolean {
            // Only the first 64 bytes are decoded for the prefix check. The full XML parse runs
            // only when that prefix matches.
            val head = data.take(64).toByteArray().decodeToString()
            if (!head.startsWith("<?xml")) return false
            // XML that fails to parse gives null here and counts as content, not a refusal.
            val name = XMLTree.parse(data)?.name
            return name == "ResponseStatus"
        }

        // MARK: - Decoding

        /** Reads a file written by [encoded], or returns null when [encoded] is not one. */
        @OptIn(ExperimentalEncodingApi::class)
        fun of(encoded: kotlin.ByteArray): DeviceConfigFile? {
            val json = JSONValue.parse(encoded) ?: return null
            // A missing version, or any other version, is rejected.
            if (json["version"]?.int != VERSION) return null

            val id = json["id"]?.uuid ?: return null
            val date = json["date"]?.double ?: return null
            // An unknown vendor or format string rejects the whole file instead of picking a
            // default.
            val vendor = Vendor.entries.find { it.rawValue == json["vendor"]?.string } ?: return null
            val format = Format.entries.find { it.rawValue == json["format"]?.string } ?: return null
            // Malformed Base64 yields null, not an exception.
            val data = json["data"]?.string?.let { runCatching { Base64.decode(it) }.getOrNull() } ?: return null

            return DeviceConfigFile(
                id = id,
                date = date,
                title = json["title"]?.string.orEmpty(),
                vendor = vendor,
                model = json["model"]?.string.orEmpty(),
                firmware = json["firmware"]?.string.orEmpty(),
                serial = json["serial"]?.string.orEmpty(),
                format = format,
                data = data
            )
        }

    }

    override fun equals(other: kotlin.Any?): Boolean {
        if (other !is DeviceConfigFile) return false
        return id == other.id &&
                date == other.date &&
                title == other.title &&
                vendor == other.vendor && model == other.model && firmware == other.firmware &&
                serial == other.serial && format == other.format && data.contentEquals(other.data)
    }

    /**
     * Files with equal ids share a hash even when their contents differ, which stays consistent
     * with equals.
     */
    override fun hashCode(): kotlin.Int = id.hashCode()

    /**
     * The JSON envelope that of reads back. The binary data travels as Base64 text.
     */
    @OptIn(ExperimentalEncodingApi::class)
    val encoded: kotlin.ByteArray
        get() = JSONValue.obj(
            "version" to VERSION,
            "id" to id,
            "date" to date,
            "title" to title,
            "vendor" to vendor.rawValue,
            "model" to model,
            "firmware" to firmware,
            "serial" to serial,
            "format" to format.rawValue,
            "data" to Base64.encode(data),
        ).jsonString.encodeToByteArray()
}

/**
 * An exhaustive when, so adding a Vendor forces a decision here.
 */
val Vendor.canExportConfigFile: kotlin.Boolean
    get() = when (this) {
        Vendor.Xiongmai, Vendor.Hikvision -> true
        Vendor.HikConnect, Vendor.Onvif, Vendor.Dahua, Vendor.HttpCamera, Vendor.Generic -> false
    }

suspend fun XiongmaiDevice.exportConfigFile(title: kotlin.String = ""): DeviceConfigFile {
    val session = session()

    // The system info is fetched once and kept on the device. If the fetch finds nothing, it is
    // tried again on the next export.
    if (systemInfo == null) {
        systemInfo = session.systemInfo()["SystemInfo"]
    }
    val info = systemInfo ?: JSONValue.Null

    val data = session.exportConfig()
    // A truncated transfer is rejected before any file is built.
    if (!DeviceConfigFile.isCompleteArchive(data)) {
        throw DeviceConfigFileError.Incomplete()
    }

    return DeviceConfigFile(
        title = title,
        vendor = Vendor.Xiongmai,
        model = info["HardWare"]?.string.orEmpty(),
        firmware = info["SoftWareVersion"]?.string.orEmpty(),
        serial = info["SerialNo"]?.string.orEmpty(),
        format = DeviceConfigFile.Format.XiongmaiArchive,
        data = data
    )
}

suspend fun HikvisionDevice.exportConfigFile(password: kotlin.String, title: kotlin.String = ""): DeviceConfigFile {
    // Only 1–16 letters and digits are accepted as the file password.
    if (!DeviceConfigFile.isAcceptablePassword(password)) throw DeviceConfigFileError.BadPassword()

    // Connects only when no device info is cached.
    val info = this.info ?: connect()
    val api = isapi()

    val payload = api.download("/ISAPI/System/configurationData?secretkey=$password")
    if (payload.isEmpty() || DeviceConfigFile.isRefusal(payload)) {
        // An empty body or an XML refusal came back instead of the file.
        throw DeviceConfigFileError.Incomplete()
    }

    return DeviceConfigFile(
        title = title,
        vendor = Vendor.Hikvision,
        model = info.model,
        firmware = info.firmware,
        serial = info.serial,
        format = DeviceConfigFile.Format.HikvisionEncrypted,
        data = payload
    )
}
