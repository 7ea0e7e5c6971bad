package com.melvinor.watchpost.core

/**
 * A long transfer broken into QR frames with a fountain code: every frame xors a pseudo-random set
 * of blocks, so enough frames, in any order and with any number lost, solve the whole transfer.
 * Watching can start mid-transfer and nothing needs acknowledging. Frame and the WPQ payload inside
 * it are both binary, both base45.
 */
object ExchangeQRSeries {
    /** Each frame is recognizable even between unrelated QR codes. */
    const val PREFIX: String = "WPQF:"

    /** Frame numbers are 16-bit and wrap around. */
    const val FRAME_RANGE: Int = 65_536

    /** Payload bytes carried by each frame. */
    const val BLOCK_SIZE: Int = 300

    /** session(2) blockCount(2) size(4) crc(4) number(2): what every frame carries to reconstruct and validate. */
    const val HEADER_SIZE: Int = 14

    fun isFrame(text: String): Boolean = text.startsWith(PREFIX)

    /** Number of blocks a payload of [bytes] bytes takes, at least one. */
    fun blockCount(bytes: Int): Int = maxOf(1, (bytes + BLOCK_SIZE - 1) / BLOCK_SIZE)

    /**
     * Standard reflected CRC-32 (polynomial 0xEDB88320): the register starts all ones and the
     * result is inverted.
     */
    fun crc32(data: ByteArray): Int {
        var crc = -1
        for (byte in data) {
            crc = crc xor (byte.toInt() and 0xFF)
            repeat(8) {
                // The mask is all ones when the low bit is set and zero otherwise, so the
                // polynomial is xored in without a branch.
                val mask = -(crc and 1)
                crc = (crc ushr 1) xor (0xEDB88320.toInt() and mask)
            }
        }
        return crc.inv()
    }

    /**
     * Which blocks a frame mixes - identical on both ends. The first `count` frames are SYSTEMATIC
     * (frame `i` is block `i`): a clean transfer ends exactly when the sender stops. Later frames
     * pick each block by one bit of a generator seeded by session and frame number, so sender and
     * receiver agree without sending a single index byte; if no block is picked, one is chosen.
     */
    internal fun blocks(number: Int, session: Int, count: Int): List<Int> {
        // Systematic frames carry one block each, so frame `i` alone is block `i`.
        if (number < count) return listOf(number)
        // The session goes in the high 32 bits and the frame number in the low 32, so each frame
        // of each session seeds its own sequence.
        val random = Generator((session.toLong() shl 32) or number.toLong())
        val chosen = mutableListOf<Int>()
        var bits = 0L
        for (block in 0 until count) {
            // Each 64-bit draw covers 64 blocks, so every block is picked with probability one
            // half.
            if (block % 64 == 0) bits = random.next()
            if ((bits ushr (block % 64)) and 1L == 1L) chosen.add(block)
        }
        // A frame that picks no block would carry nothing.
        return if (chosen.isEmpty()) listOf(number % count) else chosen
    }

    // SplitMix64. The multipliers are the usual hex constants written as signed longs.
    private class Generator(var state: Long) {
        fun next(): Long {
            state += -7046029254386353131L // 0x9E3779B97F4A7C15.toLong(), written signed
            var z = state
            z = (z xor (z ushr 30)) * -4658895280553007687L // 0xBF58476D1CE4E5B9.toLong()
            z = (z xor (z ushr 27)) * -7723592293110705685L // 0x94D049BB133111EB.toLong()
            return z xor (z ushr 31)
        }
    }

    /** Encodes a payload into endlessly cycling frames. */
    class Sender private constructor(val session: Int, private val size: Int, private val crc: Int, private val blocks: List<ByteArray>) {
        val blockCount: Int get() = blocks.size

        fun frame(number: Int): String {
            // Wraps any int into 0..65535, negatives too: -1 becomes 65535 and 65536 becomes 0.
            val index = ((number % FRAME_RANGE) + FRAME_RANGE) % FRAME_RANGE
            // The body starts zeroed, so xoring a single block into it copies that block.
            val body = ByteArray(HEADER_SIZE + BLOCK_SIZE)
            body[0] = (session shr 8).toByte(); body[1] = session.toByte()
            body[2] = (blockCount shr 8).toByte(); body[3] = blockCount.toByte()
            for (byteIndex in 0 until 4) {
                val shift = 24 - byteIndex * 8
                body[4 + byteIndex] = (size ushr shift).toByte()
                body[8 + byteIndex] = (crc ushr shift).toByte()
            }
            body[12] = (index shr 8).toByte(); body[13] = index.toByte()
            for (block in blocks(index, session, blockCount)) {
                val source = blocks[block]
                for (offset in 0 until BLOCK_SIZE) {
                    body[HEADER_SIZE + offset] = (body[HEADER_SIZE + offset].toInt() xor source[offset].toInt()).toByte()
                }
            }
            return PREFIX + Base45.encode(body)
        }

        companion object {
            /**
             * The default session is two random bytes read big-endian; it is masked to 16 bits
             * when the Sender is built.
             */
            fun of(code: String, session: Int = PlatformRandom.bytes(2).fold(0) { total, b -> (total shl 8) or (b.toInt() and 0xFF) }): Sender? {
                if (!ExchangeQR.isQR(code)) return null
                // Drops the five-character prefix, the same length as the "WPQ1:" that Complete
                // puts back.
                val bytes = Base45.decode(code.substring(5)) ?: return null
                // Same 50,000-byte cap the receiver enforces: at most 167 blocks, well inside the
                // 16-bit count.
                if (bytes.isEmpty() || bytes.size > ExchangeQR.SERIES_LIMIT) return null
                val count = blockCount(bytes.size)
                val blocks = (0 until count).map { block ->
                    val piece = ByteArray(BLOCK_SIZE)
                    val start = block * BLOCK_SIZE
                    // The last block is zero-padded: 700 bytes give 3 blocks, and the third holds
                    // 100 bytes plus 200 zeros.
                    bytes.copyInto(piece, 0, start, minOf(bytes.size, start + BLOCK_SIZE))
                    piece
                }
                return Sender(session and 0xFFFF, bytes.size, crc32(bytes), blocks)
            }
        }
    }

    class Receiver {
        var session: Int? = null
            private set
        var blockCount = 0
            private set
        var rank = 0
            private set
        private var size = 0
        private var crc = 0

        private class Row(val mask: BooleanArray, val data: ByteArray)

        // Row `i`, once set, has its lowest set bit at column `i` (echelon form); solve()
        // back-substitutes to the content.
        private var rows: Array<Row?> = emptyArray()

        fun reset() {
            session = null
            blockCount = 0; rank = 0; size = 0; crc = 0
            rows = emptyArray()
        }

        val progress: Double get() = if (blockCount == 0) 0.0 else rank.toDouble() / blockCount

        private fun u8(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

        fun add(text: String): Update {
            if (!isFrame(text)) return Update.Ignored
            val bytes = Base45.decode(text.substring(PREFIX.length)) ?: return Update.Ignored
            if (bytes.size != HEADER_SIZE + BLOCK_SIZE) return Update.Ignored
            val incomingSession = (u8(bytes, 0) shl 8) or u8(bytes, 1)
            val incomingCount = (u8(bytes, 2) shl 8) or u8(bytes, 3)
            val incomingSize = (u8(bytes, 4) shl 24) or (u8(bytes, 5) shl 16) or (u8(bytes, 6) shl 8) or u8(bytes, 7)
            val incomingCrc = (u8(bytes, 8) shl 24) or (u8(bytes, 9) shl 16) or (u8(bytes, 10) shl 8) or u8(bytes, 11)
            val number = (u8(bytes, 12) shl 8) or u8(bytes, 13)
            // Checked before anything is allocated, so one bad header cannot size the row table
            // beyond the sender's cap.
            if (incomingSize <= 0 || incomingSize > ExchangeQR.SERIES_LIMIT ||
                incomingCount != blockCount(incomingSize)
            ) {
                return Update.Ignored
            }

            // The session is only 16 bits, so every header field must match before frames are
            // combined.
            if (session != incomingSession || blockCount != incomingCount ||
                size != incomingSize || crc != incomingCrc
            ) {
                // A different transfer is on screen: start over.
                reset()
                session = incomingSession
                blockCount = incomingCount
                size = incomingSize
                crc = incomingCrc
                rows = arrayOfNulls(blockCount)
            }

            val mask = BooleanArray(blockCount)
            val data = bytes.copyOfRange(HEADER_SIZE, bytes.size)
            for (block in blocks(number, incomingSession, blockCount)) mask[block] = true

            // Eliminate at the lowest set bit until the frame turns out dependent or takes a free
            // pivot column.
            for (column in 0 until blockCount) {
                if (!mask[column]) continue
                val row = rows[column]
                if (row == null) {
                    // The mask and data belong to this frame only and are not touched after the
                    // break.
                    rows[column] = Row(mask, data)
                    rank += 1
                    break
                }
                // Pivot rows have nothing below their column, so xoring can start there; this
                // clears `column` in the mask.
                for (bit in column until blockCount) {
                    if (row.mask[bit]) mask[bit] = !mask[bit]
                }
                for (offset in 0 until BLOCK_SIZE) data[offset] = (data[offset].toInt() xor row.data[offset].toInt()).toByte()
            }

            // Full rank means every column has a pivot, so every row is set and solve's `!!`
            // holds.
            return if (rank == blockCount) solve() else Update.Collecting(rank, blockCount)
        }

        private fun solve(): Update {
            // Works on copies so the stored rows stay in echelon form.
            val solved = rows.map { Row(it!!.mask.copyOf(), it.data.copyOf()) }
            // Going from the last column upward, every row below is already a single block when it
            // is used.
            for (column in blockCount - 1 downTo 0) {
                for (other in column + 1 until blockCount) {
                    if (solved[column].mask[other]) {
                        for (offset in 0 until BLOCK_SIZE) {
                            solved[column].data[offset] = (solved[column].data[offset].toInt() xor solved[other].data[offset].toInt()).toByte()
                        }
                        solved[column].mask[other] = false
                    }
                }
            }
            val result = ByteArray(size)
            for (block in 0 until blockCount) {
                // Trims the padding: with size 700, block 2 copies only 100 bytes.
                solved[block].data.copyInto(result, block * BLOCK_SIZE, 0, minOf(BLOCK_SIZE, size - block * BLOCK_SIZE))
            }
            // A mismatch discards everything, so the following frames start a fresh solve.
            if (crc32(result) != crc) {
                reset()
                return Update.Damaged
            }
            return Update.Complete("WPQ1:" + Base45.encode(result))
        }
    }

    sealed class Update {
        data object Ignored : Update()

        data object Damaged : Update()

        data class Collecting(val rank: Int, val blocks: Int) : Update()

        /** A WPQ payload rebuilt from the frames, ready for the parser. */
        data class Complete(val code: String) : Update()
    }
}
