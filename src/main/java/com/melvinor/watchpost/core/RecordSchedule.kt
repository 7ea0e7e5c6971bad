package com.melvinor.watchpost.core

/** A recording plan for a week, in terms of what gets recorded.
 *
 *  Each day has [periods] control stanzas: a time section that says
 *  whether and when recording is allowed, and a mask that says what
 *  gets recorded then.
 *
 *  The edits here are made in half-hour slots of record types. Days
 *  that were not edited are written back exactly as they were read;
 *  edited days are re-encoded from their runs.
 *
 *  Immutable: every edit returns a new schedule. */
class RecordSchedule private constructor(
    val slots: List<List<RecordTypes>>,
    private val sections: List<List<String>>,
    private val masks: List<List<String>>,
    private val edited: Set<Int> = emptySet(),
) {
    val days: Int get() = slots.size

    /** How many stanzas this machine has for the day. */
    fun periods(day: Int): Int = sections[day].size

    operator fun get(day: Int, slot: Int): RecordTypes = slots[day][slot]

    fun setting(day: Int, slot: Int, types: RecordTypes): RecordSchedule {
        // Returning this for a no-op keeps the day out of edited, so it is still written back
        // verbatim.
        if (slots[day][slot] == types) return this
        val grid = slots[day].toMutableList().also { it[slot] = types }
        return settingDay(day, grid)
    }

    fun settingDay(day: Int, values: List<RecordTypes>): RecordSchedule {
        if (slots[day] == values) return this
        val next = slots.toMutableList().also { it[day] = values }
        // A day stays in edited even if later edits restore its read values; it is then
        // re-encoded, not copied.
        return RecordSchedule(next, sections, masks, edited + day)
    }

    /** Every slot set to [types] - the clean way to fill a whole
     *  week with one setting, as it hands one grid per day to
     *  [settingDay] rather than one cell at a time. */
    fun filled(types: RecordTypes): RecordSchedule {
        var out: RecordSchedule = this
        // Going through settingDay leaves days that already hold only types unedited.
        for (day in 0 until days) out = out.settingDay(day, List(SLOTS_PER_DAY) { types })
        return out
    }

    /** The runs a day comes to. A blank slot belongs to no run, so
     *  this is also where disabled spans disappear to. */
    fun runs(day: Int): List<RecordRun> {
        val out = mutableListOf<RecordRun>()
        val grid = slots[day]
        var start = 0
        // i runs to grid.size so the last run is closed; the i == grid.size test comes first to
        // avoid indexing past the end.
        for (i in 1..grid.size) {
            if (i == grid.size || grid[i] != grid[start]) {
                // Blank runs are dropped here, so encode never spends a stanza on them.
                if (!grid[start].isEmpty) out += RecordRun(start until i, grid[start])
                start = i
            }
        }
        return out
    }

    /** Days this device cannot hold in [periods] stanzas. */
    val overfullDays: List<Int> get() = slots.indices.filter { runs(it).size > periods(it) }

    /** Every type used anywhere. */
    val usedTypes: RecordTypes get() = slots.flatten().fold(RecordTypes.None) { a, b -> a or b }

    val timeSection: JSONValue get() = table(sections) { it.first }
    val mask: JSONValue get() = table(masks) { it.second }

    private fun table(original: List<List<String>>, part: (Pair<String, String>) -> String): JSONValue =
        JSONValue.Array(
            original.indices.map { day ->
                val source =
                    if (day in edited) encode(day).map(part) else original[day]
                JSONValue.Array(source.map(JSONValue::Text))
            },
        )

    /** Re-encode one edited day over however many stanzas this
     *  device uses: runs in order, then the leftover stanzas, which
     *  keep a disabled original or are switched off. */
    private fun encode(day: Int): List<Pair<String, String>> {
        val runs = runs(day)
        // Always exactly periods(day) stanzas; runs beyond that are dropped, which is what
        // overfullDays reports.
        return List(periods(day)) { period ->
            if (period < runs.size) {
                val run = runs[period]
                val span =
                    "${WeekSchedule.clock(run.range.first * WeekSchedule.SLOT_SECONDS)}-${WeekSchedule.clock((run.range.last + 1) * WeekSchedule.SLOT_SECONDS)}"
                "1 $span" to XiongmaiField.hexNumberString(run.types.rawValue.toULong(), 8)
            } else {
                val section = XiongmaiField.TimeSection.parse(sections[day][period])
                // An enabled leftover stanza is switched off, since keeping it would record
                // outside the runs.
                if (section != null && !section.enabled) {
                    sections[day][period] to masks[day][period]
                } else {
                    "0 00:00:00-24:00:00" to "0x00000000"
                }
            }
        }
    }

    /**
     * edited takes part, so equal slots read from the same tables can still differ.
     */
    override fun equals(other: Any?): Boolean =
        other is RecordSchedule &&
            slots == other.slots &&
            sections == other.sections &&
            masks == other.masks &&
            edited == other.edited

    override fun hashCode(): Int =
        ((slots.hashCode() * 31 + sections.hashCode()) * 31 + masks.hashCode()) * 31 + edited.hashCode()

    companion object {
        const val SLOTS_PER_DAY = 48

        /** Read back a device's recording plan. Null unless both
         *  tables are there, are not empty and agree on the number
         *  of days. */
        fun of(timeSection: JSONValue?, mask: JSONValue?): RecordSchedule? {
            val sectionArr = timeSection?.array
            val maskArr = mask?.array
            if (sectionArr == null || maskArr == null || sectionArr.isEmpty() || sectionArr.size != maskArr.size) {
                return null
            }
            // Non-string entries are dropped, and a day that is not an array becomes empty and is
            // rejected below.
            val sections = sectionArr.map { it.array?.mapNotNull { s -> s.string } ?: emptyList() }
            val masks = maskArr.map { it.array?.mapNotNull { s -> s.string } ?: emptyList() }
            // Every day needs at least one stanza, and as many masks
            // as sections.
            if (sections.any { it.isEmpty() } || sections.zip(masks).any { (s, m) -> s.size != m.size }) return null
            return RecordSchedule(
                sections.zip(masks).map { (s, m) -> slotsOf(s, m) },
                sections,
                masks,
            )
        }

        /** One day of a recording plan as slots of types. A stanza
         *  counts when it is open and its mask is not zero; its mask
         *  is then added to every slot its section covers. */
        internal fun slotsOf(sections: List<String>, masks: List<String>): List<RecordTypes> {
            val out = MutableList(SLOTS_PER_DAY) { RecordTypes.None }
            for ((section, m) in sections.zip(masks)) {
                val parsed = XiongmaiField.TimeSection.parse(section)
                if (parsed == null || !parsed.enabled) continue
                val bits = XiongmaiField.hexNumber(m) ?: continue
                // A zero mask records nothing, so its slots stay blank.
                if (bits == 0uL) continue
                val covered = WeekSchedule.slotsOf(listOf(section))
                // Overlapping stanzas combine: each slot gets the union of their masks.
                for (i in covered.indices) if (covered[i]) out[i] = out[i] or RecordTypes(bits.toUInt())
            }
            return out
        }
    }
}
