/*
 * Maps a cloud device record to the app's device and channel descriptions, and builds sample
 * devices for use elsewhere.
 */
package com.melvinor.watchpost.core

val HikConnectDevice.info: DeviceInfo
    get() {
        // A device that lists exactly one channel, or none, counts as a camera.
        val kind = if (channels.size > 1) DeviceInfo.Kind.Recorder else DeviceInfo.Kind.Camera
        return DeviceInfo(
            kind = kind,
            model = model,
            serial = serial,
            firmware = firmware,
            name = name.ifEmpty { null }
        )
    }

val HikConnectDevice.channelInfos: List<ChannelInfo>
    get() {
        // A device with no listed channels is shown as a single channel 1 that carries the
        // device's name.
        val list = if (channels.isEmpty()) listOf(HikConnectDevice.Channel(1, name)) else channels
        return list.map { channel ->
            ChannelInfo(
                number = channel.number,
                name = channel.name.ifEmpty { "CH${channel.number}" },
                status = if (online) ChannelInfo.Status.Online else ChannelInfo.Status.Offline
            )
        }
    }

fun HikConnectDevice.Companion.sample(
    serial: String,
    name: String,
    model: String,
    channels: Int = 1,
    online: Boolean = true
): HikConnectDevice {
    // A count of 1 or less gives an empty list, which channelInfos then shows as one channel named
    // after the device.
    val channelList = if (channels > 1) List(channels) { index -> HikConnectDevice.Channel(index + 1, "") } else emptyList()
    return HikConnectDevice(
        serial = serial,
        name = name,
        model = model,
        online = online,
        encrypted = false,
        channels = channelList,
        servers = emptyList(),
        linkKey = "",
        keyVersion = 0,
        firmware = "",
        address = "",
        localAddress = "",
        streamPort = 0
    )
}
