package com.melvinor.watchpost.core

/**
 * A single `<EventNotificationAlert>` parsed from an event stream. No network or platform dependency.
 */
data class HikvisionAlert(
    val eventType: String,
    val channel: Int,
    val active: Boolean,
    val dateTime: String,
) {
    /** The alarm kind this maps to (falling back to the raw event name). */
    val event: String
        get() {
            // Names are lowercased first, so "VMD" and "vmd" both map to Motion. Several region,
            // line and field detections all collapse into Analyze.
            val kind = when (eventType.lowercase()) {
                "regionexiting" -> DeviceAlarm.Kind.Analyze
                "regionentrance" -> DeviceAlarm.Kind.Analyze
                "vmd" -> DeviceAlarm.Kind.Motion
                "tamperdetection" -> DeviceAlarm.Kind.Blind
                "linedetection" -> DeviceAlarm.Kind.Analyze
                "videoloss" -> DeviceAlarm.Kind.Loss
                "fielddetection" -> DeviceAlarm.Kind.Analyze
                "shelteralarm" -> DeviceAlarm.Kind.Blind
                "io" -> DeviceAlarm.Kind.LocalAlarm
                "diskfull" -> DeviceAlarm.Kind.StorageLowSpace
                "diskerror" -> DeviceAlarm.Kind.StorageFailure
                "diskunformat" -> DeviceAlarm.Kind.StorageFailure
                "nicbroken" -> DeviceAlarm.Kind.NetAbort
                "ipconflict" -> DeviceAlarm.Kind.IpConflict
                "scenechangedetection" -> DeviceAlarm.Kind.Analyze
                else -> null
            }
            // An unlisted eventType is returned unchanged, in its original case.
            return kind?.rawValue ?: eventType
        }

    companion object {
        /**
         * Parse one complete `<EventNotificationAlert>` element. Returns `null` for any other root element
         * or a missing `eventType`.
         *
         * For `eventType = "io"` the alarm-input port fields are preferred over the channel fields; other
         * event types read only the channel fields. A missing channel is 0.
         */
        internal fun parse(x: XMLTree): HikvisionAlert? {
            if (x.name != "EventNotificationAlert") {
                return null
            }
            // An empty eventType is treated the same as a missing one.
            val kind = x.text("eventType")?.takeIf { it.isNotEmpty() } ?: return null

            // Only "io" alerts consult the input-port fields, and they do so before the channel
            // fields.
            val channelFields = if (kind.lowercase() == "io") {
                listOf("dynInputIOPortID", "inputIOPortID", "dynChannelID", "channelID")
            } else {
                listOf("dynChannelID", "channelID")
            }
            // A field that is missing or non-numeric is skipped and the next one is tried. For
            // example, dynChannelID "" with channelID "2" gives 2.
            val channel =
                channelFields.firstNotNullOfOrNull { x.text(it)?.toIntOrNull() } ?: 0
            // Only eventState exactly "active" counts as active. A missing dateTime becomes "".
            return HikvisionAlert(
                eventType = kind,
                channel = channel,
                active = x.text("eventState") == "active",
                dateTime = x.text("dateTime") ?: "",
            )
        }
    }
}
