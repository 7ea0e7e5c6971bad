package com.melvinor.watchpost.core

import kotlin.math.max
import kotlin.math.min

/**
 * Recording-mode week map: one mode id per half hour per day, Monday first, edited
 * against the round-tripping `Actions` array. [HikvisionRecordSchedule.of] decodes it
 * and [actions] encodes an edit back, rebuilding only edited days so the rules of
 * untouched days are kept verbatim. Immutable: every edit returns a new instance.
 */
class HikvisionRecordSchedule private constructor(
    /** Per day, Monday first, [SLOTS_PER_DAY] mode ids ("" = off). */
    val slots: List<List<String>>,
    /** The per-day limit on the number of runs. */
    val periodsPerDay: Int,
    private val original: List<List<JSONValue>>,
    private val endsNextDay: Boolean,
    private val edited: Set<Int> = emptySet(),
) {
    val days: Int get() = slots.size

    operator fun get(day: Int, slot: Int): String = slots[day][slot]

    fun setting(day: Int, slot: Int, mode: String): HikvisionRecordSchedule {
        if (slots[day][slot] == mode) return this
        val values = slots[day].toMutableList().also { it[slot] = mode }
        return settingDay(day, values)
    }

    fun settingDay(day: Int, values: List<String>): HikvisionRecordSchedule {
        // An unchanged day is not marked edited, so its raw rules survive unchanged.
        if (slots[day] == values) return this
        val slots = slots.mapIndexed { i, d -> if (i == day) values else d }
        return HikvisionRecordSchedule(slots, periodsPerDay, original, endsNextDay, edited + day)
    }

    fun filled(mode: String): HikvisionRecordSchedule {
        var s = this
        for (day in 0 until days) {
            s = s.settingDay(day, List(SLOTS_PER_DAY) { mode })
        }
        return s
    }

    /** The contiguous runs of a non-off mode within a day ([HikvisionRecordRun.range] = slots). */
    fun runs(day: Int): List<HikvisionRecordRun> {
        val day = slots[day]
        val out = mutableListOf<HikvisionRecordRun>()
        var i = 0
        // The loop goes one past the end to flush the last run. For example, ["", "A", "A", ""]
        // gives one run, 1 until 3.
        for (j in 1..day.size) {
            if (j == day.size || day[j] != day[i]) {
                if (day[i].isNotEmpty()) out.add(HikvisionRecordRun(i until j, day[i]))
                i = j
            }
        }
        return out
    }

    /** Days with more runs than [periodsPerDay]. */
    val overfullDays: List<Int>
        get() = slots.indices.filter { runs(it).size > periodsPerDay }

    /** The non-off modes the map uses. */
    val usedModes: Set<String> get() = slots.flatten().toSet() - ""

    /**
     * The `Actions` array this map writes, or null when it would be empty. Untouched
     * days keep their raw rules verbatim; edited days are rebuilt from their runs,
     * each cloned from the first original rule. Once any day is edited, all rules
     * are renumbered from 1.
     */
    val actions: JSONValue?
        get() {
            // Rebuilt rules clone the first rule of any day. With no rules at all, the default
            // object below is used.
            val recordBase = original.flatten().firstOrNull()
            var actions = slots.indices.flatMap { day ->
                if (day in edited) {
                    runs(day).map { action(day, it.range, it.mode, recordBase) }
                } else {
                    original[day]
                }
            }
            if (edited.isNotEmpty()) {
                // Rebuilt days can change the rule count, so ids are renumbered across the whole
                // array to stay unique and sequential.
                actions = actions.mapIndexed { i, a -> a.setting(actionKey("id"), JSONValue.Number(i + 1)) }
            }
            return if (actions.isEmpty()) null else JSONValue.Array(actions)
        }

    private fun action(day: Int, range: IntRange, mode: String, base: JSONValue?): JSONValue {
        val action = base ?: JSONValue.Object(mapOf(
            "ScheduleDSTEnable" to JSONValue.Bool(false),
            "Description" to JSONValue.Text("nothing"),
            "Actions" to JSONValue.Object(emptyMap()),
        ))
        val end = range.last + 1
        // The run ends at slot 48, which is 24:00.
        val midnight = end == Companion.SLOTS_PER_DAY
        return action
            .setting(actionKey("ScheduleActionStartTime"), JSONValue.obj(
                "DayOfWeek" to dayNames[day],
                "TimeOfDay" to WeekSchedule.clock(range.first * WeekSchedule.SLOT_SECONDS),
            ))
            // A run reaching midnight ends at 00:00 of the next day when the camera's rules do so.
            .setting(actionKey("ScheduleActionEndTime"),
                if (midnight && endsNextDay) JSONValue.obj(
                    "DayOfWeek" to dayNames[(day + 1) % dayNames.size],
                    "TimeOfDay" to "00:00:00",
                ) else JSONValue.obj(
                    "DayOfWeek" to dayNames[day],
                    "TimeOfDay" to WeekSchedule.clock(end * WeekSchedule.SLOT_SECONDS),
                ))
            .setting(actionKey("Actions", "Record"), JSONValue.Bool(true))
            .setting(actionKey("Actions", "ActionRecordingMode"), JSONValue.Text(mode))
    }

    /**
     * `edited` is compared too, so equal slots with different edited days are not equal.
     */
    override fun equals(other: Any?): Boolean =
        other is HikvisionRecordSchedule &&
                slots == other.slots && periodsPerDay == other.periodsPerDay &&
                original == other.original && endsNextDay == other.endsNextDay &&
                edited == other.edited

    override fun hashCode(): Int {
        var result = slots.hashCode()
        result = 31 * result + periodsPerDay
        result = 31 * result + original.hashCode()
        result = 31 * result + endsNextDay.hashCode()
        result = 31 * result + edited.hashCode()
        return result
    }

    /** One week-plan rule's parsed fields. */
    private class Period(
        val day: Int,
        val start: Int,
        val end: Int,
        val mode: String,
        val records: Boolean,
        val endsNextDay: Boolean,
    )

    companion object {
        const val SLOTS_PER_DAY = 48
        val dayNames = listOf(
            "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday", "Sunday",
        )
        private fun actionKey(vararg segments: String) = segments.map { JSONPathComponent.Key(it) }

        /** Decode an `Actions` array (or a single rule object) into the half-hour grid. */
        fun of(actions: JSONValue?, periodsPerDay: Int = 8): HikvisionRecordSchedule {
            // The input may be an array or a single rule object; anything else decodes as an empty
            // week.
            val actions = actions?.array ?: if (actions?.obj != null) listOf(actions) else emptyList()
            val original = List(dayNames.size) { mutableListOf<JSONValue>() }
            val slots = List(dayNames.size) { MutableList(SLOTS_PER_DAY) { "" } }
            var endsNextDay = false
            for (action in actions) {
                val period = period(action) ?: continue
                original[period.day].add(action)
                // This is set when any rule crosses into another day, so rebuilt runs that reach
                // midnight follow that style.
                endsNextDay = endsNextDay || period.endsNextDay
                // A non-recording rule is still kept for verbatim write-back, but it leaves its
                // slots off.
                if (!period.records) continue
                // A slot takes the mode when the rule covers at least half of it.
                for (slot in 0 until SLOTS_PER_DAY) {
                    // A slot takes the mode when the rule covers at least 900 of its 1800 seconds.
                    // For example, a rule from 08:10 to 09:00 overlaps slot 16 (08:00–08:30) by
                    // 1200 seconds and slot 17 by 1800, so it fills both.
                    if (min(period.end, (slot + 1) * WeekSchedule.SLOT_SECONDS) - max(period.start, slot * WeekSchedule.SLOT_SECONDS) >= 900) {
                        slots[period.day][slot] = period.mode
                    }
                }
            }
            return HikvisionRecordSchedule(
                slots = slots,
                periodsPerDay = max(1, periodsPerDay),
                original = original,
                endsNextDay = endsNextDay,
            )
        }

        /** Parses one rule; null when its start day or start time is unreadable. */
        private fun period(a: JSONValue): Period? {
            val dayName = a["ScheduleActionStartTime"]?.get("DayOfWeek")?.string
            // A rule with an unknown start day or an unreadable start time is skipped entirely. It
            // stays out of `original`, so [actions] never writes it back.
            val day = dayNames.indexOfFirst { it == dayName }.takeIf { it >= 0 } ?: return null
            val start = a["ScheduleActionStartTime"]?.get("TimeOfDay")?.string?.let { seconds(it) }
                ?: return null
            val endDayName = a["ScheduleActionEndTime"]?.get("DayOfWeek")?.string
            val endDay = dayNames.indexOfFirst { it == endDayName }.takeIf { it >= 0 } ?: day
            // A rule ending on another day is cut at midnight (86400). A missing end time makes
            // end equal start, so the rule covers no slot.
            val end = min(
                if (endDay != day) Companion.SLOTS_PER_DAY * WeekSchedule.SLOT_SECONDS
                else a["ScheduleActionEndTime"]?.get("TimeOfDay")?.string?.let { seconds(it) } ?: start,
                Companion.SLOTS_PER_DAY * WeekSchedule.SLOT_SECONDS,
            )
            return Period(
                day = day,
                start = start,
                end = end,
                mode = a["Actions"]?.get("ActionRecordingMode")?.string ?: "CMR",
                records = a["Actions"]?.get("Record")?.bool ?: true,
                endsNextDay = endDay != day,
            )
        }

        /** "hh:mm[:ss]" to seconds since midnight; null when malformed. */
        internal fun seconds(time: String): Int? {
            // Empty segments are dropped, so "8::30" parses as 8:30.
            val v = time.split(':').filter { it.isNotEmpty() }.map { it.toIntOrNull() }
            if (v.size < 2) return null
            val h = v[0] ?: return null
            val m = v[1] ?: return null
            // An hour of 24 is allowed so that "24:00" reads as 86400. Seconds are not
            // range-checked.
            if (h !in 0..24 || m !in 0..59) return null
            return h * 3600 + m * 60 + (v.getOrNull(2) ?: 0)
        }
    }
}
