/*
 * Models a detection-zone grid of on/off cells and converts it to and from two text forms. In the
 * region form each row is a hex number whose bit c is column c. In the gridMap form each row is
 * hex digits whose high bit is the leftmost cell. Edits return new grids that keep the source
 * region strings, so getRegion rewrites only the grid's bits and keeps all other bits. Equality
 * compares size, cells and those strings.
 */
package com.melvinor.watchpost.core

/** Dependency-free detection-zone grid model. */
class MotionGrid private constructor(val columns: Int, val rows: Int, val cells: List<List<Boolean>>, private val original: List<String>) {
    fun get(row: Int, column: Int) = cells[row][column]

    fun setting(row: Int, column: Int, on: Boolean): MotionGrid {
        // Only the edited row is copied; the other rows are reused as they are.
        val c = cells.mapIndexed { i, r -> if (i == row) r.toMutableList().also { it[column] = on } else r }
        return MotionGrid(columns, rows, c, original)
    }

    fun filled(on: Boolean) = MotionGrid(columns, rows, List(rows) { List(columns) { on } }, original)

    fun isEmpty() = cells.all { row -> row.none { it } }

    fun isFull() = cells.all { row -> row.all { it } }

    // 4-bit hex nibbles, MSB-first per row (cell 0 = the left bit).
    fun getGridMap(): String {
        // Rows are padded to whole nibbles: 22 columns give 6 digits, and the last two bits are
        // zero.
        val digits = (columns + 3) / 4
        return cells.joinToString("") { row ->
            (0 until digits).joinToString("") { d ->
                var nibble = 0
                for (b in 0 until 4) {
                    val i = d * 4 + b
                    nibble = (nibble shl 1) or (if (i < columns && row[i]) 1 else 0)
                }
                nibble.toString(16)
            }
        }
    }

    /**
     * Rows past the grid and strings that aren't hex come back unchanged. The width is the larger
     * of 8 and XiongmaiField.hexDigits of the input, or 8 when that is null.
     */
    fun getRegion(): List<String> = original.mapIndexed { i, s ->
        if (i >= rows) s else XiongmaiField.hexNumber(s)?.let { value ->
            var v = value
            for (c in 0 until columns) {
                val bit = 1UL shl c
                v = if (cells[i][c]) v or bit else v and (bit.inv())
            }
            XiongmaiField.hexNumberString(v, maxOf(8, XiongmaiField.hexDigits(s) ?: 8))
        } ?: s
    }

    override fun equals(other: Any?) = other is MotionGrid && columns == other.columns && rows == other.rows && cells == other.cells && original == other.original
    override fun hashCode() = ((columns * 31 + rows) * 31 + cells.hashCode()) * 31 + original.hashCode()

    companion object {
        val cameraSize = GridSize(22, 18)

        fun fromRegion(region: List<String>, ability: GridSize?): MotionGrid? {
            val values = region.map { XiongmaiField.hexNumber(it) }
            if (values.isEmpty() || values.any { it == null }) return null
            val nonNull = values.map { it!! }
            // Finds the highest set bit across rows and ignores all-ones 32-bit values, so
            // 0x3FFFFF gives 22.
            val maxBit = nonNull.filter { it != 0xFFFFFFFFUL }.maxOfOrNull { 64 - it.toLong().countLeadingZeroBits() } ?: 0
            val size = ability ?: cameraSize
            // A row wider than the reported ability, such as 22 bits against 16 columns, makes the
            // grid fall back to the 22×18 camera size.
            val grid = if (maxBit > size.columns) cameraSize else size
            // Region strings beyond the grid's rows stay in original but get no cells.
            val rows = minOf(grid.rows, region.size)
            val cells = List(rows) { r -> List(grid.columns) { c -> (nonNull[r] shr c) and 1UL == 1UL } }
            return MotionGrid(grid.columns, rows, cells, region)
        }

        fun fromGridMap(gridMap: String, columns: Int, rows: Int): MotionGrid? {
            val perRow = (columns + 3) / 4
            val nibbles = gridMap.mapNotNull { it.digitToIntOrNull(16) }
            // Any non-hex character, a non-positive size or too few digits gives null; extra
            // digits are ignored.
            if (columns <= 0 || rows <= 0 || nibbles.size != gridMap.length || nibbles.size < rows * perRow) return null
            val cells = List(rows) { r -> List(columns) { c ->
                val nibble = nibbles[r * perRow + c / 4]
                (nibble shr (3 - c % 4)) and 1 == 1
            } }
            return MotionGrid(columns, rows, cells, emptyList())
        }
    }
}
