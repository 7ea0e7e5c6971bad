package com.melvinor.watchpost.core

/** Reads the device's storage info and recording overwrite setting. */
suspend fun XiongmaiDevice.xiongmaiStorage(): StorageState {
    val client = session()
    val info = client.request(DVRIPClient.MessageID.SystemInfo, JSONValue.obj("Name" to "StorageInfo")).body
    // General config is optional; when it is absent, overwrite parses as null.
    val general = optional { client.readConfig("General.General") }
    return StorageState.parse(info["StorageInfo"], general, deviceTimeMin())
}
