package com.melvinor.watchpost.core

/**
 * Pure logic for the event feed: dedup, pairing start/stop into one
 * live row, merging quick restarts. Deterministic, with time passed in.
 */
object EventFeed {
    /** What one incoming event did to the feed. */
    sealed interface Outcome {
        data class Began(val record: EventRecord) : Outcome // a new record was opened
        data object Updated : Outcome // an existing record changed
        data object Ignored : Outcome // the feed is unchanged
    }

    /** At most this many records are kept; the oldest drop off. */
    const val limit = 5000

    /** Seconds before an event's begin at which archive playback starts. */
    const val archiveLead = 5.0

    /**
     * A start of the same event on the same channel within this many
     * seconds after a completed one reopens that row instead of opening
     * a new one.
     */
    const val mergeGap = 10.0

    /** The event kinds the feed shows. */
    val shown: List<DeviceAlarm.Kind> = listOf(
        DeviceAlarm.Kind.Motion, DeviceAlarm.Kind.Human,
        DeviceAlarm.Kind.Blind, DeviceAlarm.Kind.Loss, DeviceAlarm.Kind.LocalAlarm,
        DeviceAlarm.Kind.Analyze,
        DeviceAlarm.Kind.StorageMissing, DeviceAlarm.Kind.StorageFailure, DeviceAlarm.Kind.StorageLowSpace,
        DeviceAlarm.Kind.NetAbort, DeviceAlarm.Kind.IpConflict
    )

    /**
     * Fold one incoming event of [deviceID] into [records]. A duplicate
     * (see [isDuplicate]) changes nothing. A start opens a live row,
     * unless the same event is already ongoing on that channel; a start
     * → stop pair of one event becomes ONE row with a begin and an end;
     * a stop without a matching ongoing start is ignored. At most
     * [limit] entries; newest first.
     */
    fun add(a: DeviceAlarm, deviceID: String, duplicate: Boolean, records: List<EventRecord>): Pair<List<EventRecord>, Outcome> {
        fun same(r: EventRecord) = r.deviceID == deviceID && r.channel == a.channel && r.event == a.event
        // Checked first, so a duplicate can neither open, reopen nor close a row.
        if (duplicate) return records to Outcome.Ignored
        // Records are newest first, so this finds the newest ongoing row of this event on this
        // channel.
        val open = records.indexOfFirst { same(it) && it.isOngoing }
        if (a.started) {
            if (open >= 0) return records to Outcome.Ignored // already ongoing
            // A just-completed same event within [mergeGap] is reopened
            // rather than followed by a new row; the next stop closes it again.
            val recent = records.indexOfFirst(::same)
            val endedAt = records.getOrNull(recent)?.end
            // With an end of 100, a start at 108 reopens the row (8 ≤ 10), and a start at 112
            // opens a new one. A start earlier than the row's begin never reopens it.
            if (endedAt != null && a.time - endedAt <= mergeGap && a.time >= records[recent].begin) {
                val merged = records.toMutableList()
                // The reopened row keeps its id, its begin and its position; it is not moved to
                // the front.
                merged[recent] = merged[recent].copy(end = null)
                return merged to Outcome.Updated
            }
            val record = EventRecord(deviceID = deviceID, channel = a.channel, event = a.event, begin = a.time)
            // New rows go in front, so take(limit) drops the oldest ones at the end.
            return (listOf(record) + records).take(limit) to Outcome.Began(record)
        }
        if (open < 0) return records to Outcome.Ignored // stop without start
        val closing = records.toMutableList()
        // The end is clamped to the begin, so a stop stamped before its start gives a zero
        // duration, never a negative one.
        closing[open] = closing[open].copy(end = maxOf(a.time, closing[open].begin))
        return closing to Outcome.Updated
    }

    /** Channel events of a recorder whose camera is subscribed as well arrive twice. */
    fun isDuplicate(a: DeviceAlarm, deviceIsRecorder: Boolean, cameraSubscribed: Boolean) =
        a.kind.isChannelEvent && deviceIsRecorder && cameraSubscribed

    /** Closes records still open (e.g. left by an interrupted session) at
     *  their own begin. */
    fun closingOpen(records: List<EventRecord>): List<EventRecord> =
        records.map { if (it.end == null) it.copy(end = it.begin) else it }

    /** Channel events belong to their channel, everything else to the device. */
    fun isScoped(r: EventRecord, ref: ChannelRef) =
        r.ref == ref || !r.kind.isChannelEvent && r.deviceID == ref.deviceID

    /** The first record in scope of [ref] that is glowing at [now]:
     *  ongoing or within the glow window after its end. */
    fun glowing(
        ref: ChannelRef,
        records: List<EventRecord>,
        now: Double = DeviceAlarm.now()
    ) = records.find { it.isGlowing(now) && isScoped(it, ref) }

    /** [records] narrowed to the scope of [ref]: channel events belong to
     *  their channel, everything else to the device. No ref, no filter. */
    fun scoped(records: List<EventRecord>, ref: ChannelRef?) =
        ref?.let { r -> records.filter { isScoped(it, r) } } ?: records

    /** [records] of the given [kinds]; an empty set keeps them all. */
    fun filtered(records: List<EventRecord>, kinds: Set<DeviceAlarm.Kind>) =
        if (kinds.isEmpty()) records else records.filter { it.kind in kinds }

    /** Number of records per kind. */
    fun counts(records: List<EventRecord>) = records.groupingBy { it.kind }.eachCount()

    /** Where archive playback of a record starts: [archiveLead] seconds
     *  before its begin. */
    fun archiveTime(r: EventRecord) = r.begin - archiveLead

    /**
     * Writes one JSON array holding each record's json form.
     */
    fun encode(records: List<EventRecord>): ByteArray = JSONValue.of(records.map(EventRecord::json)).jsonString.encodeToByteArray()

    /**
     * Unparsable or non-array input gives null. A single broken entry rejects the whole list
     * instead of being skipped.
     */
    fun decode(bytes: ByteArray): List<EventRecord>? =
        JSONValue.parse(bytes.decodeToString())?.array?.map { EventRecord.of(it) }?.let { all -> if (all.any { it == null }) null else all.filterNotNull() }
}

/**
 * Only these five kinds belong to a channel; storage, network and local alarms belong to the whole
 * device.
 */
val DeviceAlarm.Kind.isChannelEvent get() = this == DeviceAlarm.Kind.Motion || this == DeviceAlarm.Kind.Human ||
    this == DeviceAlarm.Kind.Blind || this == DeviceAlarm.Kind.Loss || this == DeviceAlarm.Kind.Analyze
