package com.melvinor.watchpost.core

/** The `Remote.Channel` document and its Decoder table. */
object RemoteChannel {

    val defaultPorts: Map<String, Int> = mapOf("TCP" to DeviceFingerprint.dvripPort, "ONVIF" to 80)

    fun isMulti(channel: JSONValue): Boolean = channel["ConnType"]?.string == "MULTI"

    /**
     * Resolves SingleConnId (a 1-based connection id, as hex text or a number) to an index into
     * the Decoder array. `null` whenever the id is 0, negative, or points past the end of the
     * array.
     */
    fun activeDecoder(channel: JSONValue): Int? {
        val value = channel["SingleConnId"]
        val id = when (value) {
            is JSONValue.Text -> XiongmaiField.hexNumber(value.value)?.toInt() ?: value.value.toIntOrNull()
            null -> null
            else -> value.int
        }
        val decoders = channel["Decoder"]?.array
        if (id == null || id <= 0 || decoders == null || id > decoders.size) return null

        return id - 1
    }

    /**
     * The `ConnId` value for [decoder]: its 1-based index as 8 hex digits, the index meaning
     * [activeDecoder] reads back; 0 when there is no decoder.
     */
    fun connectionID(decoder: Int?): JSONValue = JSONValue.Text(XiongmaiField.hexNumberString((decoder?.let { it + 1 } ?: 0).toULong(), 8))

    /**
     * The host a direct stream of this channel connects to: present only when the channel is
     * enabled and not multiplexing, and then only when the referenced decoder entry carries a
     * non-empty IPAddress.
     */
    fun sourceHost(channel: JSONValue): String? {
        if (channel["Enable"]?.bool != true || isMulti(channel)) return null
        val decoder = activeDecoder(channel) ?: return null

        return channel["Decoder"]?.get(decoder)?.get("IPAddress")?.string?.takeIf { it.isNotEmpty() }
    }

    /** Template for a fresh Decoder entry. */
    fun decoderTemplate(address: String = "", port: Int = DeviceFingerprint.dvripPort): JSONValue = JSONValue.obj(
        "Channel" to 0,
        "ConfName" to "chConfig01",
        "DevType" to "",
        "Enable" to false,
        "Interval" to 10,
        "IPAddress" to address,
        "MacAddr" to "",
        "MainRtspUrl" to "",
        "PassWord" to "",
        "Port" to port,
        "Protocol" to "TCP",
        "SerialNo" to "",
        "StreamType" to "MAIN",
        "SubRtspUrl" to "",
        "UserName" to "admin",
    )
}
