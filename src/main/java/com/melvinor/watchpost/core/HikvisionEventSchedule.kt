/*
 * Converts a Hikvision `TimeBlockList` into a 7-by-48 grid of half-hour on/off slots and back.
 * `of` parses the blocks and marks a slot on when at least half of it is covered. `settingSlots`
 * returns a copy with changed days recorded in `edited`. `value` rebuilds the list, copying the
 * raw blocks for unedited days and writing runs of enabled slots for edited ones. The time format,
 * with or without seconds, is detected once on parse and reused on output.
 */
package com.melvinor.watchpost.core

/// A day-of-week grid of half-hour slots decoded from Hikvision `TimeBlockList`
/// `TimeBlock` entries. Days that were not edited keep their original blocks
/// when the value is written back.
class HikvisionEventSchedule private constructor(
    val slots: List<List<Boolean>>,
    private val blocks: List<JSONValue>,
    private val edited: Set<Int>,
    private val seconds: Boolean,
) {
    /**
     * Reflects only the parsed blocks, so a schedule with edited slots but no original blocks
     * still reports empty.
     */
    val isEmpty: Boolean get() = blocks.isEmpty()

    fun settingSlots(new: List<List<Boolean>>): HikvisionEventSchedule {
        // A grid without exactly 7 rows is ignored as a whole; a row that differs but lacks 48
        // entries is skipped on its own.
        if (new.size != 7) return this
        val updated = slots.toMutableList()
        // Marks accumulate across successive calls, so a day stays edited even if later set back
        // to its original slots.
        val dirty = edited.toMutableSet()
        for (day in 0 until 7) {
            if (new[day] != slots[day] &&
                new[day].size == SLOTS_PER_DAY
            ) {
                updated[day] = new[day]
                dirty += day
            }
        }
        return HikvisionEventSchedule(updated, blocks, dirty, seconds)
    }

    /// Preserves original block representation for untouched days. A modified
    /// day intentionally serializes as its contiguous enabled ranges.
    val value: JSONValue
        get() {
            val out = mutableListOf<JSONValue>()
            for (api in 1..7) {
                // API day 7 maps to index 0, so the grid is indexed 0..6 while the device numbers
                // days 1..7.
                val day = api % 7
                if (day !in edited) {
                    // Blocks whose `dayOfWeek` is missing or outside 1..7 match no day and are
                    // dropped on output.
                    out += blocks.filter { it["dayOfWeek"]?.int == api }
                } else {
                    for (range in WeekSchedule.runsOf(slots[day])) {
                        out += JSONValue.obj(
                            "dayOfWeek" to api,
                            "TimeRange" to mapOf(
                                "beginTime" to time(range.first),
                                "endTime" to time(range.last + 1),
                            ),
                        )
                    }
                }
            }
            // An edited schedule with no enabled slots and no kept blocks serializes as empty
            // text.
            return if (out.isEmpty()) JSONValue.Text("") else JSONValue.obj("TimeBlock" to out)
        }

    /**
     * Slot 17 gives hour 08 and minute 1*1800/60 = 30, so "08:30" or "08:30:00"; slot 48, used as
     * an end, gives "24:00".
     */
    private fun time(slot: Int): String {
        val hour = (slot / 2).toString().padStart(2, '0')
        val minute = ((slot % 2) * SLOT_SECONDS / 60)
            .toString()
            .padStart(2, '0')
        return if (seconds) "$hour:$minute:00" else "$hour:$minute"
    }

    override fun equals(other: Any?): Boolean {
        if (other !is HikvisionEventSchedule) return false
        return slots == other.slots &&
            blocks == other.blocks &&
            edited == other.edited &&
            seconds == other.seconds
    }

    override fun hashCode(): Int {
        var result = slots.hashCode()
        result = 31 * result + blocks.hashCode()
        result = 31 * result + edited.hashCode()
        return 31 * result + seconds.hashCode()
    }

    companion object {
        const val SLOTS_PER_DAY: Int = 48
        private const val SLOT_SECONDS = 1800

        val list: List<JSONPathComponent> = listOf(JSONPathComponent.Key("TimeBlockList"))

        fun of(schedule: JSONValue?): HikvisionEventSchedule {
            val list = schedule?.get(this.list)
                ?.get("TimeBlock")
                ?.array
                .orEmpty()

            val beginTimes = list.mapNotNull {
                it["TimeRange"]?.get("beginTime")?.string
            }
            val first = beginTimes.firstOrNull()
            // Without any time to inspect, a holiday block list implies the seconds format
            val withSeconds = if (first != null) {
                // A begin time like "08:30:00" has three parts and selects the seconds format.
                first.split(':').filter { it.isNotEmpty() }.size > 2
            } else {
                schedule?.get("HolidayBlockList") != null
            }

            val counts = MutableList(7) { IntArray(SLOTS_PER_DAY) }
            for (block in list) {
                // Blocks with a bad day or an unparsable or empty range are skipped and do not
                // affect the grid.
                val day = block["dayOfWeek"]?.int?.takeIf { it in 1..7 } ?: continue
                val begin = seconds(
                    block["TimeRange"]?.get("beginTime")?.string,
                ) ?: continue
                val end = seconds(
                    block["TimeRange"]?.get("endTime")?.string,
                ) ?: continue
                if (end <= begin) continue
                val first = begin / SLOT_SECONDS
                val last = minOf( // ceil(end / 30 min)
                    SLOTS_PER_DAY,
                    (end + SLOT_SECONDS - 1) / SLOT_SECONDS,
                )
                for (slot in first until last) {
                    // Adds the seconds of overlap with each slot; from 08:10 to 09:00 the range
                    // covers slots 16 and 17, with 1200 and 1800 seconds.
                    counts[day % 7][slot] += maxOf(
                        0,
                        minOf(end, (slot + 1) * SLOT_SECONDS) -
                            maxOf(begin, slot * SLOT_SECONDS),
                    )
                }
            }

            return HikvisionEventSchedule(
                slots = counts.map { day ->
                    day.map { it * 2 >= SLOT_SECONDS }
                },
                blocks = list,
                edited = emptySet(),
                seconds = withSeconds,
            )
        }

        internal fun seconds(time: String?): Int? {
            val parts = (time ?: "")
                .split(':')
                .filter { it.isNotEmpty() }
                .mapNotNull { it.toIntOrNull() }
            // Non-numeric parts are dropped before counting, so at least hours and minutes must
            // parse; "08:30" gives 30600.
            if (parts.size < 2) return null
            return parts[0] * 3600 + parts[1] * 60 + parts.getOrElse(2) { 0 }
        }
    }
}
