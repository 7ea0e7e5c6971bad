package com.melvinor.watchpost.core

/**
 * Compares two configuration snapshots block by block, grouped into sections. Only blocks present
 * on both sides are diffed.
 */
class SnapshotComparison(left: Map<String, JSONValue>, right: Map<String, JSONValue>, vendor: Vendor) {

    data class Block(val name: String, val section: SnapshotSection, val changes: List<JSONValue.Change>) {
        val id: String get() = name
    }

    data class SectionChanges(val section: SnapshotSection, val changes: Int)

    val blocks: List<Block>
    val onlyLeft: List<String>
    val onlyRight: List<String>

    init {
        // Blocks follow the vendor's settings order; names it doesn't list go last, in numeric
        // key order.
        val order = HashMap<String, Int>()
        /**
         * If the vendor lists a block name more than once, its first position is kept.
         */
        vendor.settingsBlocks.forEachIndexed { index, block ->
            if (order[block.name] == null) order[block.name] = index
        }
        fun sortByWire(names: Set<String>) =
            names.sortedWith { a, b ->
                val x = order[a] ?: Int.MAX_VALUE
                val y = order[b] ?: Int.MAX_VALUE
                // Two different listed names never share an index, so this tie-break only orders
                // names the vendor doesn't list.
                if (x != y) x.compareTo(y) else numericCompare(a, b)
            }

        val leftKeys = left.keys
        val rightKeys = right.keys
        /**
         * Only names on both sides are diffed; the rest go to onlyLeft or onlyRight in the same
         * order.
         */
        val matched = sortByWire(leftKeys intersect rightKeys)
        blocks = matched.map { name ->
            val a = left[name]
            val b = right[name]
            Block(name = name, section = SnapshotSection.of(name, vendor),
                changes = JSONValue.diff(a, b))
        }
        onlyLeft = sortByWire(leftKeys - rightKeys)
        onlyRight = sortByWire(rightKeys - leftKeys)
    }

    /** Sections in logical order, each with the number of changed settings inside it. */
    val sections: List<SectionChanges>
        get() = SnapshotSection.entries.mapNotNull { section ->
            val sectionBlocks = blocks.filter { it.section == section }
            // A section with matched blocks but zero changes still appears, with a count of 0.
            if (sectionBlocks.isEmpty()) null
            else SectionChanges(section, sectionBlocks.sumOf { b -> b.changes.size })
        }

    fun blocks(section: SnapshotSection): List<Block> = blocks.filter { it.section == section }

    val changeCount: Int get() = blocks.sumOf { it.changes.size }
}
