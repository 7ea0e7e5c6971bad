package com.melvinor.watchpost.core

/** One event-feed row: an event's begin and, once it stopped, its end. */
data class EventRecord(
    val id: String = newUUID(),
    val deviceID: String,
    val channel: Int,
    val event: String, // the alarm's event name
    val begin: Double,
    val end: Double? = null
) {
    /** Timestamps are stored relative to 2001-01-01 (978307200 s after
     *  1970). [of] refuses a record with any required field broken. */
    val json: JSONValue get() = JSONValue.compact(
        "id" to id, "deviceID" to deviceID, "channel" to channel, "event" to event,
        "begin" to begin - REFERENCE_DATE, "end" to end?.let { it - REFERENCE_DATE }
    )
    /**
     * closingOpen sets end to begin, so a closed row can have zero duration.
     */
    val isOngoing get() = end == null
    /** Ongoing, or finished less than [glowAfterEnd] seconds before [now]. */
    fun isGlowing(now: Double = DeviceAlarm.now()) = isOngoing || end?.let { now - it < glowAfterEnd } == true
    /**
     * The kind is rebuilt from the stored event name as a started alarm on every access.
     */
    val kind get() = DeviceAlarm(event = event, channel = channel, started = true, time = begin).kind
    val ref get() = ChannelRef(deviceID, channel)

    companion object {
        const val glowAfterEnd = 30.0 // how long past its end a record keeps glowing

        fun of(json: JSONValue): EventRecord? {
            val id = json["id"]?.string ?: return null
            val deviceID = json["deviceID"]?.string ?: return null
            val channel = json["channel"]?.int ?: return null
            val event = json["event"]?.string ?: return null
            // Undoes the offset applied in json, so a stored begin of 0.0 reads back as
            // 978307200.0.
            val begin = (json["begin"]?.double ?: return null) + REFERENCE_DATE
            // A missing end reads back as null, which leaves the record ongoing.
            return EventRecord(id, deviceID, channel, event, begin, json["end"]?.double?.let { it + REFERENCE_DATE })
        }
    }
}
