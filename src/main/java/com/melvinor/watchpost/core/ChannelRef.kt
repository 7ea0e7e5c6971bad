package com.melvinor.watchpost.core

/** A single channel on a device, identified by the device's ID and the
 *  channel number. */
data class ChannelRef(val deviceID: String, val channel: Int) {
    /**
     * Channel 3 gives "<deviceID>#3".
     */
    val id: String get() = "$deviceID#$channel"

    val json: JSONValue
        get() = JSONValue.obj("deviceID" to deviceID, "channel" to channel)

    companion object {
        fun of(json: JSONValue): ChannelRef? {
            // A deviceID that getUuid rejects makes the whole reference null.
            val deviceID = (json["deviceID"] ?: return null).uuid ?: return null
            val channel = json["channel"]?.int ?: return null
            return ChannelRef(deviceID, channel)
        }
    }
}
