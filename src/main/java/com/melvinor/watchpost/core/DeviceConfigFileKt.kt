@file:JvmName("DeviceConfigFileKt")

package com.melvinor.watchpost.core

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
