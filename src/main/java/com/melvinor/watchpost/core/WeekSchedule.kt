package com.melvinor.watchpost.core

import kotlin.ranges.IntRange

/** A week of 30-minute slots per day, read from and written back as camera `TimeSection` period
 *  strings. Only edited days are re-encoded; the others keep their original strings. */
class WeekSchedule private constructor(
    /** Per-day, per-slot (48 half-hour slots per day) active flags. */
    val slots: List<List<Boolean>>,
    /** The camera period strings as read, per day — what [value] writes back for untouched days. */
    private val original: List<List<String>>,
    /** Days changed since reading; only these get re-encoded by [value]. */
    private val edited: Set<Int> = setOf(),
) {
    val days: Int get() = slots.size
    fun periods(day: Int): Int = original[day].size
    fun get(day: Int, slot: Int): Boolean = slots[day][slot]

    fun setting(day: Int, slot: Int, on: Boolean): WeekSchedule {
        // Returning the same instance when nothing changes keeps the day out of the edited set, so
        // its original strings are written back.
        if (slots[day][slot] == on) return this
        val values = slots[day].toMutableList()
        values[slot] = on
        return settingDay(day, values)
    }

    /** Replace a day's whole slot grid in one step. */
    fun settingDay(day: Int, values: List<Boolean>): WeekSchedule {
        // An identical grid leaves the day unedited, so a no-op edit never re-encodes a day.
        if (slots[day] == values) return this
        return WeekSchedule(
            slots.mapIndexed { i, row -> if (i == day) values else row },
            original, edited + day,
        )
    }

    /** A day's active runs as slot index ranges. */
    fun runs(day: Int): List<IntRange> = runsOf(slots[day])

    /** Days with more active runs than periods — the camera can't store them. */
    val overfullDays: List<Int>
        get() = slots.indices.filter { runs(it).size > periods(it) }

    /** The camera-format value for the write. Edited days encode their runs in period order;
     *  unedited days keep their original strings untouched. */
    val value: JSONValue
        get() = JSONValue.Array(original.indices.map { day ->
            val periods = if (day in edited) encode(day) else original[day]
            JSONValue.Array(periods.map { JSONValue.Text(it) })
        })

    private fun encode(day: Int): List<String> {
        val runs = runs(day)
        // The output always has as many periods as the day originally had. Spare periods become
        // disabled full-day strings, and runs beyond the period count are dropped ([overfullDays]
        // reports those days). For example, run 2..5 becomes "1 01:00:00-03:00:00".
        return original[day].indices.map { period ->
            if (period >= runs.size) "0 00:00:00-24:00:00"
            else "1 ${clock(runs[period].first * SLOT_SECONDS)}-${clock((runs[period].last + 1) * SLOT_SECONDS)}"
        }
    }

    override fun equals(other: Any?): Boolean =
        other is WeekSchedule &&
            slots == other.slots && original == other.original && edited == other.edited
    override fun hashCode(): Int = (slots.hashCode() * 31 + original.hashCode()) * 31 + edited.hashCode()

    companion object {
        const val SLOTS_PER_DAY = 48
        const val SLOT_SECONDS = 1800

        /** Parse a read `Record` value; a missing or empty list, or a day without any period,
         *  gives `null`. */
        fun of(value: JSONValue?): WeekSchedule? {
            val days = value?.array
                ?.takeIf { it.isNotEmpty() }
                ?.map { it.array?.mapNotNull(JSONValue::string).orEmpty() }
                ?: return null
            // Non-string entries are dropped before this check, so a day holding only non-strings
            // is rejected too.
            if (days.any { it.isEmpty() }) return null
            return WeekSchedule(days.map(::slotsOf), days)
        }

        /** A grid with blank original periods, at least one per day; edited days encode their
         *  runs into that many periods. */
        fun of(slots: List<List<Boolean>>, periods: Int): WeekSchedule {
            // At least one period per day, so every day has a period to encode into.
            val count = maxOf(1, periods)
            return WeekSchedule(
                slots,
                slots.map { List(count) { "" } },
            )
        }

        /** Active runs as half-open ranges over slot indices. */
        internal fun runsOf(day: List<Boolean>): List<IntRange> {
            val runs = mutableListOf<IntRange>()
            var run: Int? = null
            for ((slot, active) in day.withIndex()) {
                if (active && run == null) run = slot
                if (!active && run != null) { runs.add(run until slot); run = null }
            }
            run?.let { runs.add(it until day.size) }
            return runs
        }

        /** A slot is on when at least half of its 30 minutes are covered by enabled periods. */
        internal fun slotsOf(periods: List<String>): List<Boolean> {
            val active = IntArray(SLOTS_PER_DAY) // seconds of each slot painted on
            for (period in periods) {
                val section = XiongmaiField.TimeSection.parse(period) ?: continue
                if (!section.enabled) continue
                val begin = seconds(section.start) ?: continue
                // `24:00:00` parses via component overflow to 86400; only the camera's `23:59:59`
                // sentinel extends to the day's end.
                val end = seconds(section.end)?.let { if (it == 86399) 86400 else it } ?: continue
                if (end <= begin) continue
                var slot = begin / SLOT_SECONDS
                // Rounding `end` up to a slot boundary, capped at 48, visits every slot the period
                // touches. For 08:10–08:50 (29400–31800), slots 16 and 17 each get 1200 seconds
                // and both turn on.
                while (slot < minOf(SLOTS_PER_DAY, (end + 1799) / SLOT_SECONDS)) {
                    active[slot] += maxOf(0, minOf(end, (slot + 1) * SLOT_SECONDS) - maxOf(begin, slot * SLOT_SECONDS))
                    slot++
                }
            }
            // Exactly 15 minutes counts as on. Overlapping periods add up, so one slot can total
            // more than 1800 seconds.
            return List(SLOTS_PER_DAY) { active[it] * 2 >= SLOT_SECONDS }
        }

        internal fun seconds(time: String): Int? {
            // Anything that doesn't yield exactly three numeric parts gives null. Parts aren't
            // range-checked, so "24:00:00" gives 86400.
            val parts = time.split(':').filter { it.isNotEmpty() }.mapNotNull(String::toIntOrNull)
            if (parts.size != 3) return null
            return parts[0] * 3600 + parts[1] * 60 + parts[2]
        }

        // clock(86400) gives "24:00:00", the end of a run that reaches the last slot.
        internal fun clock(s: Int): String =
            "${(s / 3600).toString().padStart(2, '0')}:" +
                "${(s / 60 % 60).toString().padStart(2, '0')}:${(s % 60).toString().padStart(2, '0')}"
    }
}
