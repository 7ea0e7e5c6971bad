package com.melvinor.watchpost.core

/**
 * Turns device event-state reports into entering/leaving alarm transitions.
 *
 * No network dependency, so the latch is exercised deterministically in tests.
 */
class HikvisionAlertLatch {
    companion object {
        /** How long an event may go unreported before its exit is delivered, in seconds. */
        const val HOLD: Double = 5.0
    }

    /** Offset from UTC applied when reading the device's report times. */
    var utcOffset: Int = 0

    /// Key -> (entry time, time of the last report).
    private val active = LinkedHashMap<Key, Pair<Double, Double>>()

    /**
     * Enter/leave edge for one parsed alert report.
     *
     * A report that repeats the current state causes nothing. [now] is the current time, a parameter so the
     * latch is deterministic in tests.
     */
    fun feed(a: HikvisionAlert, now: Double = DeviceAlarm.now()): DeviceAlarm? {
        // An event without a channel (0) is keyed as channel 1.
        val key = Key(a.event, maxOf(a.channel, 1))
        if (!a.active) {
            // An inactive report for a key that was never entered yields nothing, so there is
            // never an exit without an entry.
            val entry = active.remove(key) ?: return null
            // The exit time is clamped to the entry time so an exit never precedes its entry. An
            // unparseable time falls back to the entry time.
            val exit = HikvisionTime.date(a.dateTime, utcOffset) ?: entry.first
            return DeviceAlarm(key.event, key.channel, false, maxOf(exit, entry.first))
        }
        // The entry time comes from the device clock, but last-seen is always the local now, so
        // HOLD expiry ignores device clock skew.
        val start = HikvisionTime.date(a.dateTime, utcOffset) ?: now
        val wasActive = active.containsKey(key)
        // A repeat report also replaces the stored entry time, so a later expiry exit carries the
        // latest report's time.
        active[key] = Pair(start, now)
        return if (wasActive) null else DeviceAlarm(key.event, key.channel, true, start)
    }

    /**
     * Exit edges for entries whose last report is at least [HOLD] seconds old, sorted by time.
     *
     * Each active report refreshes its key's last-seen time. [all] closes every entry.
     */
    fun expire(now: Double = DeviceAlarm.now(), all: Boolean = false): List<DeviceAlarm> {
        // Keys are collected first and removed afterwards. Removing while iterating the map would
        // throw ConcurrentModificationException.
        val taken = LinkedHashMap<Key, Pair<Double, Double>>()
        for ((key, value) in active) {
            // With HOLD 5, a last report at 100.0 expires at now 105.0 but not at 104.9.
            if (all || now - value.second >= HOLD) taken[key] = value
        }
        for (key in taken.keys) active.remove(key)
        return taken.entries.map { (k, v) ->
            DeviceAlarm(k.event, k.channel, false, v.first)
        }.sortedBy { it.time }
    }

    private data class Key(val event: String, val channel: Int)

}
