package com.melvinor.watchpost.core

/**
 * The fields of one line in the table where the recorder is told where its cameras are.
 */
data class HikvisionCameraLink(
    val proxyProtocol: String = "ONVIF",
    val address: String = "",
    val port: Int = 80,
    val user: String = "admin",
    val password: String = "",
) {

    fun json(id: Int): JSONValue {
        val host = address.trim()
        // An IPv4 address goes as ipAddress, anything else as hostName.
        val numeric = XiongmaiField.ipv4Hex(host) != null
        val descriptor = linkedMapOf<String, Any>(
            "proxyProtocol" to proxyProtocol,
            "addressingFormatType" to if (numeric) "ipaddress" else "hostname",
            (if (numeric) "ipAddress" else "hostName") to host,
            "managePortNo" to port,
            "srcInputPort" to 1,
            "userName" to user,
            "streamType" to "auto",
        )
        if (password.isNotEmpty()) descriptor["password"] = password
        return JSONValue.obj("id" to id, "name" to "IPCamera ${id.toString().padStart(2, '0')}", "sourceInputPortDescriptor" to descriptor)
    }

    companion object {
        /** Port 8000 for Hikvision's own protocol, 80 for any other. */
        fun defaultPort(proxyProtocol: String): Int =
            if (proxyProtocol.uppercase() == "HIKVISION") DeviceFingerprint.sdkPort else 80
    }
}
