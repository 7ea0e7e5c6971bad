package com.melvinor.watchpost.core

/// Talks to one camera's control interface: connecting, disconnecting and
/// listing its channels.
interface CameraDevice {
    val vendor: Vendor
    /**
     * All operations suspend, so call them from a coroutine.
     */
    suspend fun connect(): DeviceInfo
    suspend fun disconnect()
    suspend fun channels(): List<ChannelInfo>
}
