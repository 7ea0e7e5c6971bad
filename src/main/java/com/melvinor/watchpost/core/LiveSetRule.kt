package com.melvinor.watchpost.core

import kotlin.ranges.coerceIn

/** View-agnostic rules for the manual-sets editor. */
object LiveSetRule {
    const val SHORTCUT_SETS = 8

    /** Set i is bound to digit key i+2, as a Char; null past the last slot. */
    fun shortcut(index: Int): Char? =
        if (index >= 0 && index < SHORTCUT_SETS) ('2'.code + index).toChar() else null

    /** The detail grid for a set: members in set order, each marked shown,
        hidden or not in live; members found in none of these are left out. */
    fun tiles(
        set: LiveSet,
        shown: Set<ChannelRef>,
        live: Set<ChannelRef>,
        registry: Set<ChannelRef>
    ): List<SetTile> =
        set.channels.mapNotNull {
            // Order sets precedence: a channel in shown is never reported as Hidden or NotInLive.
            when {
                it in shown -> SetTile(it, SetTileState.Shown)
                it in live -> SetTile(it, SetTileState.Hidden)
                it in registry -> SetTile(it, SetTileState.NotInLive)
                else -> null
            }
        }

    /** Append newly picked channels, in order, dropping duplicates. */
    fun adding(refs: List<ChannelRef>, list: List<ChannelRef>): List<ChannelRef> = unique(list + refs)

    /** Moves the items at [offsets] to the gap at [destination], array-move style:
        offsets before the gap shift it up, so the items land where the gap pointed. */
    fun moving(
        list: List<ChannelRef>,
        offsets: Set<Int>,
        destination: Int
    ): List<ChannelRef> {
        val sorted = offsets.sorted()
        val moved = sorted.filter { it in list.indices }.map { list[it] }
        // Only selected items ahead of the gap pull it back. For [a,b,c,d], offsets {0} and
        // destination 3: shift 1, rest [b,c,d], insert at 2, giving [b,c,a,d].
        val shift = sorted.count { it < destination }
        val rest = list.toMutableList()
        // Removing from the highest index down keeps the lower indices valid.
        for (i in sorted.asReversed()) if (i in rest.indices) rest.removeAt(i)
        // Clamping keeps an out-of-range destination from throwing.
        val at = (destination - shift).coerceIn(0, rest.size)
        rest.addAll(at, moved)
        return rest
    }

    /** Moves [ref] to the position of [onto]. */
    fun moving(
        ref: ChannelRef,
        onto: ChannelRef,
        list: List<ChannelRef>
    ): List<ChannelRef> {
        val from = list.indexOf(ref)
        val to = list.indexOf(onto)
        if (ref == onto || from < 0 || to < 0) return list
        // Moving forward targets the gap after onto, so ref ends up at onto's old index. For
        // [a,b,c], moving a onto c gives [b,c,a].
        return moving(list, setOf(from), if (from < to) to + 1 else to)
    }

    /** Drops duplicates, keeping the first of each. */
    fun unique(refs: List<ChannelRef>): List<ChannelRef> = refs.distinct()

    /** Export filter: each set keeps the channels whose device is in [devices].
        Sets left empty drop out. */
    fun exported(sets: List<LiveSet>, devices: Set<String>): List<LiveSet> =
        sets.mapNotNull {
            val kept = it.copy(channels = it.channels.filter { ref -> ref.deviceID in devices })
            kept.takeIf { s -> s.channels.isNotEmpty() }
        }

    /** Import: remap each set's device ids through [devices], keeping the channel
        numbers. Members naming no mapped device drop; emptied sets drop. Returns
        (sets with a new id, sets whose id is already held but that differ); sets
        equal to the held one are skipped. */
    fun imported(
        file: List<LiveSet>,
        devices: Map<String, String>,
        existing: List<LiveSet>
    ): Pair<List<LiveSet>, List<LiveSet>> {
        val add = mutableListOf<LiveSet>()
        val conflicts = mutableListOf<LiveSet>()
        for (raw in file) {
            // Two devices mapped to one id can produce the same ref twice; the constructor drops
            // the repeat.
            val mapped = raw.copy(channels = raw.channels.mapNotNull { ref ->
                devices[ref.deviceID]?.let { ChannelRef(it, ref.channel) }
            })
            if (mapped.channels.isEmpty()) continue
            val kept = existing.find { it.id == mapped.id }
            when {
                kept == null -> add += mapped
                // A set equal to the held one lands in neither list.
                kept != mapped -> conflicts += mapped
            }
        }
        return add to conflicts
    }
}
