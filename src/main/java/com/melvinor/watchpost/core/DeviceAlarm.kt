package com.melvinor.watchpost.core

import kotlin.time.Clock

/**
 * A unified event from the alarm stream (AlarmInfo).
 *
 * - [kind] typed view of the raw [event] name; unknown names map to [Kind.Other].
 * - [time] - epoch seconds (Double).
 *
 * Both alarm starts and stops are kept; the distinction is available in [started].
 */
public data class DeviceAlarm(
    val event: String, // rawValue of the vendor ("VideoMotion"/"HumanDetect"/...)
    val channel: Int, // 1-based
    val started: Boolean, // alarm start; stop - false
    val time: Double, // epoch seconds (device StartTime in [parse], or the delivery time as fallback)
) {
    val kind: Kind
        get() {
            // Both "NetIPConflict" and the enum's "IPConflict" map to IpConflict.
            if (event == "NetIPConflict") {
                return Kind.IpConflict
            }
            return Kind.entries.firstOrNull { it.rawValue == event } ?: Kind.Other
        }
    /** JSON form; `time` is stored in seconds since 2001-01-01 (epoch minus 978307200). */
    public val json: JSONValue
        get() = JSONValue.obj("event" to event, "channel" to channel, "started" to started, "time" to time - REFERENCE_DATE)

    public enum class Kind(public val rawValue: String) {
        Motion("VideoMotion"),
        Blind("VideoBlind"),
        Loss("VideoLoss"),
        LocalAlarm("LocalAlarm"),
        Human("HumanDetect"),
        Analyze("VideoAnalyze"),
        StorageMissing("StorageNotExist"),
        StorageFailure("StorageFailure"),
        StorageLowSpace("StorageLowSpace"),
        NetAbort("NetAbort"),
        IpConflict("IPConflict"),
        Other("other");

        // This when is exhaustive, so each new Kind needs a severity here.
        val ringSeverity: EventRingSeverity get() = when (this) {
            Motion, Human, Analyze, Other -> EventRingSeverity.Notice
            Blind, Loss, LocalAlarm,
            StorageMissing, StorageFailure,
            StorageLowSpace, NetAbort, IpConflict -> EventRingSeverity.Alert
        }
    }

    public companion object {
        /**
         * Reverse parsing of [json]. Returns null if any field is missing or of the wrong type.
         */
        public fun of(json: JSONValue): DeviceAlarm? {
            val event = json.get("event")?.string ?: return null
            // The channel is stored already 1-based, so unlike parse there is no +1 here.
            val channel = json.get("channel")?.int ?: return null
            val started = json.get("started")?.bool ?: return null
            val time = json.get("time")?.double ?: return null
            // This undoes the json offset. A stored time of 86400.0 reads back as 978393600.0
            // epoch seconds.
            return DeviceAlarm(event, channel, started, time + REFERENCE_DATE)
        }

        /**
         * Parses an alarm-stream push of the form
         * `{"AlarmInfo":{"Channel":0,"Status":"Start","Event":"VideoMotion","StartTime":"…"}}`.
         * "Event" - vendor rawValue; 0-based channel → 1-based; status "Stop" gives `started=false`,
         * anything else (or no status) counts as a start. If the event is missing or empty, the push is discarded.
         */
        public fun parse(body: JSONValue, timeMin: Int, received: Double = now()): DeviceAlarm? {
            val info = body.get("AlarmInfo") ?: return null
            // A missing or empty "Event" discards the whole push.
            val event = info.get("Event")?.string?.takeIf { it.isNotEmpty() } ?: return null
            // A missing "Channel" counts as 0 and becomes channel 1.
            val channel = info.get("Channel")?.int ?: 0
            // Status is lowercased, so "Stop" and "STOP" both end the alarm. Any other value
            // counts as a start.
            val status = info.get("Status")?.string?.lowercase() ?: "start"
            // The event time is taken from the device clock (StartTime).
            // Falls back to the delivery time if the field is missing or not parsed.
            val eventTime = info.get("StartTime")?.string
                ?.let { DeviceTimeZone.epochSeconds(it, timeMin) }?.toDouble()
                ?: received
            // The device's 0-based channel becomes 1-based, so channel 0 is stored as 1.
            return DeviceAlarm(event, channel + 1, status != "stop", eventTime)
        }

        /** Delivery time (received), epoch seconds. */
        internal fun now(): Double = Clock.System.now().toEpochMilliseconds() / 1000.0
    }
}
